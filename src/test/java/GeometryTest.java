/*
 * Unit checks of the collision math on a bare four-lamp table. Ray is tested against rays and
 * circles. Kart's bounceOffRay and bounceOffCircle are tested for the velocity and throttle they
 * leave, along with probe length and a TrackPath carrying a ball. The helpers build bumpers by
 * hand, a floor ray through setBounce, and ball 0 spawned with its probe begun.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** Ray's intersections, Kart's bounces and TrackPath's following. */
public class GeometryTest {
   @Before
   public void table() {
      Game.bareTable(4);
   }

   @Test
   public void raysCrossingWithinBothSegmentsHitAtTheirFractions() {
      Ray wall = new Ray(0, 100, 100, 0);
      // Results are {x, y, wall fraction, ray fraction}, with fractions in 256ths. The hit at 25,
      // 100 lies 25/100 along the wall, 64, and 50/100 along the ray, 128.
      assertArrayEquals(new int[] { 25, 100, 64, 128 }, wall.intersectRay(new Ray(25, 50, 0, 100)));
      assertNull("past the wall's end", wall.intersectRay(new Ray(150, 50, 0, 100)));
      // A 40-long ray from y 50 ends at 90, short of the wall at 100.
      assertNull("short of the wall", wall.intersectRay(new Ray(25, 50, 0, 40)));
      assertNull("parallel", wall.intersectRay(new Ray(0, 110, 100, 0)));
   }

   static Bumper bumper(int kind, int x, int y, int r, int damping, int kick) {
      Bumper b = new Bumper(kind, 0, damping, kick);
      b.mCenterX = x;
      b.mCenterY = y;
      // intersectCircle works from the cached squares, so only mCenterSq and mRadiusSq are filled
      // here.
      b.mCenterSq = x * x + y * y;
      b.mRadiusSq = r * r;
      return b;
   }

   @Test
   public void aRayHitsACircleAtItsNearSideOnlyWhenItReachesIt() {
      Ray ray = new Ray(1000, 1000, 100, 0);
      // The near side of a circle at 1060 with radius 20 is x 1040. The fraction is 40 × 256 /
      // 100, about 102.
      int[] hit = ray.intersectCircle(bumper(0, 1060, 1000, 20, 64, 0));
      assertEquals(1040, hit[0], 4);
      assertEquals(1000, hit[1]);
      assertEquals((hit[0] - 1000) * 256 / 100, hit[2], 1);
      // A center 30 off the line is beyond radius 20. A circle at 1200 lies past the ray's end at
      // 1100.
      assertNull("off to the side", ray.intersectCircle(bumper(0, 1060, 1030, 20, 64, 0)));
      assertNull("beyond the ray", ray.intersectCircle(bumper(0, 1200, 1000, 20, 64, 0)));
   }

   // a floor from (200, 500) to (0, 500): its normal points up
   static Ray floor(int width, int damping, int bounce) {
      Ray floor = new Ray(200, 500, -200, 0);
      floor.setBounce(width, damping, bounce);
      return floor;
   }

   static Kart kart(int x, int y, int vx, int vy) {
      Kart k = PinballCanvas.balls[0];
      k.spawn(x, y, 0);
      k.mVelX = vx;
      k.mVelY = vy;
      k.beginProbe();
      return k;
   }

   // the ball's probe meets the wall and bounces off it, facing as stepPhysics measures it
   static int[] hitWall(Kart k, Ray wall) {
      int[] hit = wall.intersectRay(k.mRay);
      k.bounceOffRay(wall, hit, wall.dir[2] * k.mRay.dir[0] + wall.dir[3] * k.mRay.dir[1]);
      return hit;
   }

   @Test
   public void aWallReflectsTheBallDampsItAndSpendsTheStepsShare() {
      // Falling at 40 onto a floor with damping 32 reflects the ball to -40 and scales it by 32/64
      // to -20. mThrottle keeps the share of the step left after the hit fraction.
      Kart k = kart(100, 480, 0, 40);
      Ray wall = floor(0, 32, 0);
      int[] hit = hitWall(k, wall);
      assertEquals(-20, k.mVelY);
      assertEquals(0, k.mVelX);
      assertTrue(k.mPosY < 500);
      assertEquals(256 - (256 * hit[3] >> 8), k.mThrottle);
   }

   @Test
   public void aShallowHitUnderTheThresholdSlidesAtTheSameSpeed() {
      // A 5-unit approach is under the 16 threshold, so the ball slides along the floor at about
      // its full speed, near 100.
      Kart k = kart(100, 498, 100, 5);
      hitWall(k, floor(16, 64, 0));
      assertTrue(k.mVelY <= 0 && k.mVelY > -3);
      assertEquals(PinballCanvas.approxDistance(100, 5), k.mVelX, 2);
   }

   @Test
   public void aSecondHitWithNoTravelInOneStepEndsTheStep() {
      Kart k = kart(100, 500, 0, 40);
      Ray wall = floor(0, 64, 0);
      int[] atStart = { 100, 500, 0, 0 };
      // Two hits at fraction 0 in one step: the first leaves the throttle at 256 and the second
      // sets it to 0, ending the step.
      k.bounceOffRay(wall, atStart, -8000);
      assertEquals(256, k.mThrottle);
      k.bounceOffRay(wall, atStart, -8000);
      assertEquals(0, k.mThrottle);
   }

   @Test
   public void aBumperReflectsDampsAndKicksOutward() {
      Kart k = kart(1000, 900, 0, 40);
      Bumper b = bumper(0, 1000, 1000, 80, 32, 2);
      k.bounceOffCircle(b, new int[] { 1000, 920, 128 });
      // reflected to -40, halved to -20, kicked by 2 * -80 / 4
      assertEquals(-60, k.mVelY);
      // The hit at fraction 128 leaves 256 - 128 of the step.
      assertEquals(128, k.mThrottle);
   }

   @Test
   public void aBallPushesAnotherBallUntilTheyPartTheWay() {
      Kart k = kart(1000, 900, 0, 40);
      // Kind 2 is another ball. The push still sends the approaching ball back upward.
      k.bounceOffCircle(bumper(2, 1000, 1000, 80, 15, 0), new int[] { 1000, 920, 0 });
      assertTrue(k.mVelY < 0);
   }

   @Test
   public void theProbeIsCappedNear300AndShortenedByTheThrottle() {
      // A speed of 400 gives a probe of 300. Throttle 128 halves it to 150, and a negative
      // throttle gives 0.
      Kart k = kart(100, 100, 400, 0);
      assertEquals(300, k.mRay.dir[0]);
      k.mThrottle = 128;
      k.adjustProbe();
      assertEquals(150, k.mRay.dir[0]);
      k.mThrottle = -5;
      k.adjustProbe();
      assertEquals(0, k.mRay.dir[0]);
   }

   @Test
   public void aTrackPathCarriesTheBallAlongItsSegmentsAndReturnsWhatIsLeftAtItsEnd() {
      short[] xs = { 100, 100, 300 };
      short[] ys = { 1000, 800, 800 };
      // Width 30 and three vertices: the path runs up 200 from 100, 1000, then right 200.
      TrackPath path = new TrackPath(30, 3, xs, ys, 0);
      // the entry ray crosses the first vertex, the width to each side
      assertEquals(70 << 16 | 1000, path.baseRay.origin);
      assertEquals(60, path.baseRay.dir[0]);
      // Attaching moves the ball 150 up from the first vertex, to 850.
      Kart k = kart(100, 1010, 0, -150);
      k.mThrottle = 256;
      k.attachTo(path);
      assertTrue(k.mOnTrack);
      assertEquals(100, k.mPosX);
      assertEquals(850, k.mPosY);
      // The remaining 50 of the first segment and 100 of the second use up the 150 step, leaving
      // 0.
      assertEquals(0, path.advanceAlong(k));
      assertEquals(200, k.mPosX, 2);
      assertEquals(800, k.mPosY);
      // The 150 step overruns the second segment's last 100, and about 50, here 52, is returned.
      assertEquals(52, path.advanceAlong(k), 2);
      k.resetToSegment(path, 52);
      assertFalse(k.mOnTrack);
      // Leaving the track turns the 52 left over into a throttle of 52 × 256 / 150 = 88.
      assertEquals(88, k.mThrottle);
   }
}
