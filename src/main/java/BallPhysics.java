/**
 * A flipper: its path of rays and the ball's collision with it. Angles and ratios use 4.12 fixed
 * point, where 4096 is 1.0; ray parameters run 0..256.
 */
public final class BallPhysics {
	public int id;
	public int spritePair;
	public int side;
	public int posX;
	public int posY;

	public int refX;
	public int refY;
	public int dir;
	public int step;
	public Ray[] path;
	public int segment;
	public int segmentCount;
	public Ray current;
	public Ray previous;
	public int scale;
	public int lenSq;
	private boolean reversed;
	public int bestDist;
	public int pivot;
	public int cushion;
	public int tilt;

	public BallPhysics(int id, int posX, int posY, int spritePair, int side) {
		this.id = id;
		this.posX = posX;
		this.posY = posY;
		this.spritePair = spritePair;
		this.side = side;
	}

	// caches ray state for fast collision queries
	public final void setPath(Ray[] path) {
		// refX and refY must be set before this call, because reversed compares them with the
		// first ray's origin. The path must not be empty.
		this.path = path;

		segmentCount = path.length;
		segment = 0;
		current = path[0];

		// origin holds x in the high 16 bits and y in the low 16.
		final short dx = current.dir[0];
		final short dy = current.dir[1];

		lenSq = dx * dx + dy * dy;
		// scale approximates the first ray's direction length; hit distances and percentages are
		// measured against it.
		scale = PinballCanvas.approxSqrt(lenSq);
		reversed = (current.origin >> 16) != refX || (current.origin & 0xFFFF) != refY;
	}

	// sets initial segment cursor and direction flags
	public final void setDirection(boolean forward) {
		// Forward starts at segment 1, so a forward path needs at least two rays.
		dir = 0;

		if (forward) {
			dir = 1;
			segment = 1;
			step = 1;
		} else {
			dir = -1;
			segment = 0;
			step = 0;
		}

		// Must come before the next line so previous keeps the ray chosen before this call.
		previous = current;
		current = path[segment];
	}

	// tests collision vs ray and returns hit data
	public final int[] resolveCollision(Kart v) {
		int[] hit = null;
		final Ray ray = v.mRay;
		final short[] hdir = ray.dir;
		final short[] cdir = current.dir;

		// moving forward along the path
		if (dir > 0) {
			// Checks are tried in order and the first match wins: the pivot endpoint at the ball,
			// then one ray step ahead, then the previous ray, then the current one.
			int x = ray.origin >> 16;
			int y = ray.origin & 0xFFFF;
			int rdx = x - refX;
			int rdy = y - refY;
			// A ball on the pivot has no offset to measure an endpoint hit by.
			hit = rdx == 0 && rdy == 0 ? null : findHit(rdx, rdy);
			boolean endpointHit = false;

			if (hit == null) {
				hit = findHit(rdx + hdir[0], rdy + hdir[1]);
			} else {
				endpointHit = true;
			}

			if (hit == null) {
				hit = previous.intersectRay(ray);
			}

			if (hit == null) {
				hit = current.intersectRay(ray);
			}

			if (hit != null) {
				int d;
				int t;

				// Only findHit returns five entries, with the distance in [4]. Ray intersections
				// give a 0..256 parameter in [2], flipped when reversed; e.g. t = 64 with scale =
				// 200 gives d = 50.
				if (hit.length > 4) {
					d = hit[4];
					t = (d << 8) / scale;
				} else {
					t = hit[2];

					if (reversed) {
						t = 256 - t;
					}

					d = (t * scale) >> 8;
				}

				v.mThrottle = 0;

				// This is the sum of the signed direction components, not a true length.
				int segLen = hdir[0] + hdir[1];
				if (endpointHit) {
					// ball offset from the pivot, scaled to 4096
					int dx = x - refX;
					int dy = y - refY;

					// Scales the vector so its larger component is near 4096, e.g. (300, -150)
					// times 13 gives (3900, -1950).
					int divisor = Math.max(Math.abs(dx), Math.abs(dy));

					int factor = 4096 / divisor;
					dx *= Math.abs(factor);
					dy *= Math.abs(factor);

					int dux = -dx;
					int duy = -dy;
					if (dux > 0) { dux = -dux; duy = -duy; }

					divisor = Math.max(Math.abs(dux), Math.abs(duy));
					factor = 4096 / divisor;
					dux *= Math.abs(factor);
					duy *= Math.abs(factor);

					// ray tangent
					int rux = cdir[0];
					int ruy = cdir[1];
					if (x > refX) {
						rux = -rux;
						ruy = -ruy;
					}

					divisor = Math.max(Math.abs(rux), Math.abs(ruy));
					factor = 4096 / divisor;
					rux *= Math.abs(factor);
					ruy *= Math.abs(factor);

					// angle between the ball offset and the ray
					int alpha = arcCos((dx * rux + dy * ruy) / (PinballCanvas.approxSqrt(dx * dx + dy * dy) * PinballCanvas.approxSqrt(rux * rux + ruy * ruy) >> 12)) / 6;

					int cgx = v.mVelX;
					int cgy = v.mVelY;

					// a ball at rest has no velocity to scale, so it stays zero
					divisor = Math.max(Math.max(Math.abs(cgy), Math.abs(cgx)), 1);
					factor = 4096 / divisor;
					cgy *= Math.abs(factor);
					cgx *= Math.abs(factor);

					int low = (duy * cgx + dux * cgy) / Math.max(PinballCanvas.approxSqrt(duy * duy + dux * dux) * PinballCanvas.approxSqrt(cgx * cgx + cgy * cgy) >> 12, 1);
					alpha = Math.min(Math.abs(4096 - Math.abs(low)) * 20, alpha);

					low = alpha * PinballCanvas.approxSqrt(cgx * cgx + cgy * cgy) / 4096;
					low = v.mVelX < 0 ? -low : low;

					int speed = alpha * v.mVelX / 200;
					int sweptX = x + speed;

					boolean adjacent = false;
					// hit distance as a percentage of the segment length
					int percent = d * 100 / scale;

					// ball is sweeping past the end of the segment
					if (v.mVelX > 0 && x > refX && sweptX > x || v.mVelX < 0 && x < refX && sweptX < x) {
						int adjacentDist = Math.abs(x - (refX + (dx * scale >> 12)));

						int limit = (adjacentDist << 12) / low;
						alpha = Math.min(alpha, Math.abs(limit));

						// Adjacent when the hit is near the segment end and within one step, or
						// within half a step anywhere; adjacent bounces use fixed blend weights.
						if (percent >= 90 && adjacentDist <= Math.abs(speed) || adjacentDist << 1 <= Math.abs(speed)) {
							adjacent = true;
						}
					}

					alpha *= 6;
					int angle = alpha;

					// straight above or below the pivot the angle is pi / 2
					int offsetAngle = dx == 0 ? 3217 * 2 : arcTan(Math.abs(dy) * 4096 / Math.abs(dx));
					if (dy < 0) {
						angle += offsetAngle;
					} else {
						angle -= offsetAngle;
					}

					dy = scale * sin(angle) / 4096;
					dx = scale * cos(angle) / 4096;

					divisor = Math.max(Math.abs(dx), Math.abs(dy));
					factor = 4096 / divisor;
					dx *= Math.abs(factor);
					dy *= Math.abs(factor);

					// bounce normal
					int dbx = -dy;
					int dby = dx;

					if (refX > x) { dby = -dby; }

					int tx = -dbx;
					int ty = dby;

					if (ty > 0) { ty = -ty; tx = -tx; }

					int udx = x - refX;
					int udy = refY - y;

					if (udx > 0) { udx = -udx; udy = -udy; }

					divisor = Math.max(Math.abs(udx), Math.abs(udy));
					factor = 4096 / divisor;
					udy *= Math.abs(factor);
					udx *= Math.abs(factor);

					int outx;
					int outy;

					if (adjacent) {
						outx = (tx * 10) / 100 + (udy * 100) / 100;
						outy = (ty * 40) / 100 + (udx * 60) / 100;
					} else {
						// Blends tx and udy by percent, e.g. percent 75 takes a quarter of tx and
						// three quarters of udy.
						outx = (tx * (100 - percent)) / 100 + (udy * percent) / 100;
						outy = (ty * 70) / 100 + (udx * 30) / 100;
					}

					// push runs from 20% of scale at percent 0 to all of scale at 100; e.g. scale
					// 200 and percent 50 give 80 + 40 = 120.
					int fullShare = scale * 80 / 100;
					int baseShare = scale - fullShare;
					int push = fullShare * percent / 100 + baseShare;

					int carry;

					if (adjacent) {
						carry = cgx * 40 / 100;
					} else {
						carry = cgx * 25 / 100;
					}

					v.mVelX = carry + outx * (d * 36 / scale);
					v.mVelY = carry + outy * (push * 36 / scale);

					v.mVelX /= 350;
					v.mVelY /= 350;

					// place the ball along the segment
					int alongX = cdir[0];
					int alongY = cdir[1];
					if (refX < x) {
						alongX = -alongX;
						alongY = -alongY;
					}

					int lead;
					if (adjacent) {
						t = 255;
						lead = 0;
					} else {
						lead = Math.abs(speed >> 1);

						// t and lead are in 1/256ths of the ray; capping their sum at 255 keeps
						// the ball short of the ray's end.
						if (t + lead >= 255) {
							t = 255;
							lead = 0;
						}
					}

					v.mPosX = refX + ((t + lead) * alongX >> 8);
					v.mPosY = refY + ((t + lead) * alongY >> 8);
				} else if (segLen < 10 && segment == segmentCount - 1 && t < 8) {
					v.mPosX = refX;
					v.mPosY = refY;
					v.mVelX = v.mVelY = 0;
					v.mThrottle = 0;
					v.adjustProbe();
				} else {
					int dot = cdir[2] * v.mVelX + cdir[3] * v.mVelY;
					v.bounceOffRay(current, hit, dot);
				}

				// stick to the ray
				v.alignToRay(current);
				v.adjustProbe();
			}

			// moving backward along the path
		} else {
			int dot = cdir[2] * v.mVelX + cdir[3] * v.mVelY;
			// Backward travel only reacts when the velocity's dot product with the ray's third and
			// fourth dir entries is not positive.
			if (dot <= 0) {
				hit = current.intersectRay(ray);

				if (hit != null) {
					int t = hit[2];

					if (reversed) {
						t = 256 - t;
					}

					int segLen = hdir[0] + hdir[1];
					if (segLen < 10 && segment == segmentCount - 1 && t < 8) {
						v.mPosX = refX;
						v.mPosY = refY;
						v.mVelX = v.mVelY = 0;
						v.mThrottle = 0;
						v.adjustProbe();
					} else {
						v.bounceOffRay(current, hit, dot);
					}
				}
			}
		}

		return hit;
	}

	// checks whether the offset lies within the current segment's reach, returns hit data
	private final int[] findHit(int relX, int relY) {
		// get direction
		int rdx = current.dir[0];
		int rdy = current.dir[1];

		int[] hit = null;

		if (reversed) {
			rdx = -rdx;
			rdy = -rdy;
		}

		// The offset must lie ahead along the possibly flipped segment direction, within scale of
		// the pivot, and between the previous and current rays.
		if (rdx * relX + rdy * relY >= 0) {
			int d = PinballCanvas.approxDistance(relX, relY);

			if (d <= scale) {
				int dot1 = previous.dir[2] * relX + previous.dir[3] * relY;
				int dot2 = current.dir[2] * relX + current.dir[3] * relY;

				if (dot1 >= 0 && dot2 <= 0) {
					// Five entries: the point, parameter 0, 256 and the distance. The fifth entry
					// tells resolveCollision this was an endpoint hit.
					hit = new int[] { refX + relX, refY + relY, 0, 256, d };
				}
			}
		}

		return hit;
	}
	
	private static final int mulFixed(int a, int b) {
		// Operands are 20.12 fixed point. When either has no fraction bits, one plain multiply is
		// exact; e.g. 8192 * 12288 gives 24576 (2.0 * 3.0 = 6.0).
		if ((a & 0xFFF) == 0) {
			return (a >> 12) * b;
		}
		
		if ((b & 0xFFF) == 0) {
			return a * (b >> 12);
		}

		int result = 0;
		boolean negative = (a < 0 && b > 0) || (a > 0 && b < 0);

		if (a < 0) {
			a = -a;
		}

		if (b < 0) {
			b = -b;
		}

		int shift = 12;
		int mask = 0xFFF;

		// Both operands are shifted right until the partial products fit in 32 bits, which gives
		// up low bits of precision.
		while (Math.max(a, b) >= 1 << (31 - shift)) {
			a >>= 1;
			b >>= 1;
			mask >>= 1;
			shift--;
		}

		result = (a >> shift) * (b >> shift);
		result = (result << shift)
				+ (((a & mask) * (b & mask) >> shift) + ((a & ~mask) * (b & mask) >> shift) + ((a & mask) * (b & ~mask) >> shift));
		result <<= (12 - shift);

		if (result < 0) {
			result = 0;
		}

		return negative ? -result : result;
	}

	private static final int divFixed(int a, int b) {
		if (b == 1 << 12) {
			return a;
		}
		
		// A whole-number divisor divides by its integer part. A zero result after shifting returns
		// 0 rather than throwing.
		if ((b & 0xFFF) == 0) {
			return (b >> 12) == 0 ? 0 : a / (b >> 12);
		}

		int result = 0;
		boolean negative = (a < 0 && b > 0) || (a > 0 && b < 0);

		if (a < 0) {
			a = -a;
		}

		if (b < 0) {
			b = -b;
		}

		int shift = 12;

		while (Math.max(a, b) >= 1 << (31 - shift)) {
			a >>= 1;
			b >>= 1;
			shift--;
		}

		if (b == 0) {
			return 0;
		}

		result = ((a << shift) / b);
		result <<= (12 - shift);

		return negative ? -result : result;
	}

	private static final int refineSqrt(int x, int iter) {
		if (x < 0) {
			x = 0;
		}

		if (x == 0) {
			return 0;
		}

		// Newton iteration from (x + 1.0) / 2. For x = 4.0 (16384) it starts at 10240 (2.5) and
		// converges toward 8192.
		int guess = (x + 4096) >> 1;

		for (int i = 0; i < iter; i++) {
			guess = (guess + divFixed(x, guess)) >> 1;
		}

		if (guess < 0) {
			guess = 0;
		}

		return guess;
	}

	private static final int sqrt(int x) {
		return refineSqrt(x, 16);
	}

	private static final int sin(int angle) {
		// scale by 180 / pi and wrap into 0..360 * 4096
		int value = mulFixed(angle, divFixed(180 * 4096, 3217 * 4)) % (360 * 4096);
		if (value < 0) {
			value = 360 * 4096 + value;
		}

		// fold into -90..90 * 4096
		int folded = value;
		if (value >= 90 * 4096 && value < 270 * 4096) {
			folded = 180 * 4096 - value;
		} else if (value >= 270 * 4096 && value < 360 * 4096) {
			folded = -(360 * 4096 - value);
		}

		// Maps ±90 degrees to ±4096 before the odd polynomial.
		folded /= 90;

		int g0 = mulFixed(folded, folded);
		int g1 = mulFixed(-18, g0) + 326;
		int g2 = mulFixed(g1, g0) - 2646;
		int g3 = mulFixed(g2, g0) + 6434;
		int g4 = mulFixed(g3, folded);

		return g4;
	} // end method

	private static final int arcSin(int x) {
		if (Math.abs(x) > 1 << 12) {
			x = x < 0 ? -1 << 12 : 1 << 12;
		}

		boolean lessThanZero = x < 0;
		if (x < 0) {
			x = -x;
		}

		// g7 = (((35 * x - 146) * x + 347) * x - 877) * x + 6434

		int g0 = mulFixed(35, x);
		int g1 = g0 - 146;
		int g2 = mulFixed(g1, x);
		int g3 = g2 + 347;
		int g4 = mulFixed(g3, x);
		int g5 = g4 - 877;
		int g6 = mulFixed(g5, x);
		int g7 = g6 + 6434;

		// result = 6434 - sqrt(4096 - x) * g7

		int result = 3217 * 2 - mulFixed(sqrt(4096 - x), g7);

		return lessThanZero ? -result : result;
	} // end method

	private static final int cos(int angle) {
		// cos(x) = sin((3217 * 2) - x)

		return sin((3217 * 2) - angle);
	}

	private static final int arcCos(int x) {
		// 6434 (pi / 2 in 4.12 fixed point) minus arcSin(x)

		return 3217 * 2 - arcSin(x);
	} // end method

	private static final int arcTan(int x) {
		return arcSin(divFixed(x, sqrt(4096 + mulFixed(x, x))));
	}
} // end class BallPhysics
