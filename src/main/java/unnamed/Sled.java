package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Ten particles in 10-bit fixed point (1024 = 1.0 px), moved by Verlet steps in relax and
 * corrected in solve. start must run before setPaused, relax, solve or paint, because it creates
 * the particles and sprites.
 */
public class Sled extends Component {
   private int gravity;
   private int timeScale;
   private int minX;
   private int maxX;
   private int minY;
   private int mapHeight;
   public Particle body;
   public Particle[] points;
   public Particle backMount;
   public Particle frontWheel;
   public Particle backWheel;
   public Particle handlePoint;
   public Particle pivotPoint;
   public Particle headPoint;
   public Particle footPoint;
   public Particle hipPoint;
   public Particle handPoint;
   public Particle backAxle;
   public Particle frontAxle;
   /**
    * Each particle takes three values: x, y and inverse mass, with x and y in whole pixels. start
    * shifts x and y left by 10, so (11, 48) becomes (11264, 49152).
    */
   public static final int[] pointSpecs = new int[]{11, 48, 512, 50, 50, 512, 30, 20, 1024, 30, 46, 512, 16, 19, 1800, 41, 27, 1600, 25, 26, 800, 34, 12, 1024, 30, 46, 512, 41, 27, 512};
   public int pose;
   public int exitPose;
   private int direction;
   private int phase;
   private static final int[] limbIndices = new int[]{8, 6, 7, 9};
   private static final int[] poseLimits = new int[]{8, 10, 12, 14};
   /**
    * Four poses of five frames each. Each row holds target pairs for particles 8, 6, 7 and 9, in
    * limbIndices order. The constructor rewrites the rows in place as fixed-point offsets from
    * particle 0.
    */
   private static final int[][] poseTargets = new int[][]{{30, 46, 25, 25, 33, 12, 42, 20}, {30, 46, 25, 24, 32, 11, 42, 12}, {30, 46, 25, 23, 31, 10, 39, 4}, {30, 46, 25, 23, 29, 9, 34, 0}, {30, 46, 26, 22, 27, 9, 27, -2}, {30, 46, 25, 26, 34, 12, 41, 27}, {36, 39, 24, 21, 27, 9, 40, 16}, {39, 34, 22, 22, 16, 10, 28, 0}, {41, 30, 21, 24, 10, 14, 6, 0}, {42, 27, 21, 25, 5, 24, -11, 22}, {30, 46, 25, 26, 34, 12, 41, 27}, {35, 33, 24, 13, 40, 10, 41, 27}, {39, 25, 26, 10, 43, 11, 41, 27}, {48, 24, 27, 18, 41, 9, 41, 27}, {56, 23, 33, 25, 39, 10, 41, 27}, {30, 46, 25, 26, 34, 12, 41, 27}, {13, 29, 23, 9, 36, 11, 41, 27}, {6, 10, 27, 2, 37, 11, 41, 27}, {8, -5, 30, -1, 38, 11, 41, 27}, {32, -22, 33, -2, 38, 11, 41, 27}};
   private static int[] targetBuffer;
   /**
    * Indexed by particle. solve runs collision checks only for enabled particles. Entries 6, 8 and
    * 9 are switched by reset and setPose.
    */
   private final boolean[] pointEnabled = new boolean[]{true, true, true, true, false, false, false, true, false, false};
   /**
    * Five ints per link: from, to, stiffness, mode and rest length. Mode 0 skips the link, 1024
    * holds its length and -1024 pins from to to. Any other mode is a damped spring that uses the
    * mode as its damping factor. start fills in the rest lengths.
    */
   public final int[] linkTable = new int[]{0, 4, 512, 90, 0, 0, 2, 512, 90, 0, 0, 3, 1024, 1024, 0, 1, 2, 512, 90, 0, 1, 5, 512, 180, 0, 1, 3, 1024, 1024, 0, 2, 3, 1024, 1024, 0, 2, 4, 1024, 1024, 0, 3, 4, 1024, 1024, 0, 2, 5, 1024, 1024, 0, 3, 5, 1024, 1024, 0, 3, 6, 1024, 1024, 0, 6, 7, 1024, 1024, 0, 5, 6, 1024, 90, 0, 5, 0, 1024, 1024, 0, 0, 1, 512, 1024, 0, 8, 3, 1024, -1024, 0, 9, 5, 1024, -1024, 0, 7, 5, 512, 90, 0, 7, 8, 512, 1024, 0};
   /**
    * Five ints per entry: particle, edge start, edge end, minimum signed distance in fixed point,
    * and a flag that enables the entry when nonzero.
    */
   public final int[] constraintTable = new int[]{2, 4, 0, 0, 1024, 5, 3, 1, 0, 1024, 4, 3, 2, 0, 1024, 3, 2, 0, 0, 1024, 3, 5, 6, 0, 1024, 4, 5, 6, -12000, 1024};
   public static final int[] playerColors = new int[]{0xBBCCDD, 0x336699, 0x2E2C25, 0x0C338B, 0xB8CED6, 0x882222};
   public static final int[] ghostColors = new int[]{0xADC3C8, 0xB0CFD5, 0x8B9FA3, 0xB0CFD5, 0x9CB8BE, 0x9CB8BE};
   public final int[] bikeVertices = new int[]{0, 7, 12, 6, 22, 9, 33, 6, 36, 3, 37, 7, 45, 7, 53, 11, 45, 9, 38, 11, 33, 15, 28, 23, 22, 22, 19, 14, 10, 9, 10, 12};
   public final int[] armVertices = new int[]{25, 11, 27, 11, 33, 18, 40, 19, 40, 21, 32, 20, 24, 13};
   public final int[] torsoVertices = new int[]{25, 12, 28, 12, 29, 14, 27, 26, 23, 25};
   public final int[] legVertices = new int[]{24, 24, 27, 24, 32, 33, 26, 44, 28, 46, 23, 45, 28, 33, 23, 26};
   public final int[] exhaustPoints = new int[]{19, 14, 9, 12};
   public final int[] bikeFills;
   public final int[] armFills;
   public final int[] torsoFills;
   public final int[] legFills;
   private boolean initialized;
   public boolean addedToScheduler;
   public Component bikeSprite;
   public Component torsoSprite;
   public Component armSprite;
   public Component legSprite;
   public boolean ghost;
   public RaceScreen renderer;
   private static boolean tablesReady;
   private boolean wireBike;

   public Sled(boolean ghost, boolean wireBike) {
      // Values above 256 are colors and the rest are counts and indices. mapColors depends on that
      // split.
      this.bikeFills = new int[]{playerColors[1], 7, 0, 1, 2, 3, 13, 14, 0, playerColors[1], 7, 5, 6, 7, 8, 9, 10, 5, playerColors[2], 5, 13, 10, 11, 12, 13, playerColors[0], 6, 3, 4, 5, 10, 13, 3, playerColors[2], 4, 14, 13, 15, 14};
      this.armFills = new int[]{playerColors[3], 8, 0, 1, 2, 3, 4, 5, 6, 0};
      this.torsoFills = new int[]{playerColors[4], 6, 0, 1, 2, 3, 4, 0};
      this.legFills = new int[]{playerColors[3], 9, 0, 1, 2, 3, 4, 5, 6, 7, 0};
      // Each pair is shifted and then rotated. Each sine/cosine pair is close to unit length at
      // scale 1024.
      transformPoints(this.bikeVertices, -12, 4, -350, 962);
      transformPoints(this.exhaustPoints, -12, 4, -256, 989);
      transformPoints(this.armVertices, -25, -10, -512, 886);
      // A quarter turn. (25, 12) plus (-26, -9) gives (-1, 3), which rotates to (3, 1).
      transformPoints(this.torsoVertices, -26, -9, -1024, 0);
      transformPoints(this.legVertices, -25, -25, -1014, 142);
      this.ghost = ghost;
      this.wireBike = wireBike;
      if (ghost) {
         this.mapColors(this.bikeFills);
         this.mapColors(this.torsoFills);
         this.mapColors(this.armFills);
         this.mapColors(this.legFills);
      }

      // Converts the pose targets once into fixed-point offsets relative to the first point.
      if (!tablesReady) {
         // Sized to one row, because transformBetween writes source.length ints into it.
         targetBuffer = new int[poseTargets[0].length];

         for(int row = 0, rows = poseTargets.length; row < rows; ++row) {
            int pairs = poseTargets[row].length >> 1;
            int offset = 0;

            for(int pair = 0; pair < pairs; ++pair) {
               poseTargets[row][offset] -= pointSpecs[0];
               poseTargets[row][offset] <<= 10;
               poseTargets[row][offset + 1] -= pointSpecs[1];
               poseTargets[row][offset + 1] <<= 10;
               offset += 2;
            }
         }

         tablesReady = true;
      }

   }

   /**
    * Each exact match of a playerColors value is replaced by the ghostColors value at the same
    * index. Values of 256 or less are skipped, so counts and indices are never remapped.
    */
   private void mapColors(int[] values) {
      for(int index = 0; index < values.length; ++index) {
         if (values[index] > 256) {
            for(int color = 0; color < 6; ++color) {
               if (values[index] == playerColors[color]) {
                  values[index] = ghostColors[color];
               }
            }
         }
      }

   }

   /**
    * The four sprites are created by the first start, so calling this earlier throws.
    */
   public void setPaused(boolean paused) {
      this.bikeSprite.setPaused(paused);
      this.armSprite.setPaused(paused);
      this.legSprite.setPaused(paused);
      this.torsoSprite.setPaused(paused);
      super.setPaused(paused);
   }

   public final Particle pointAt(int index) {
      return this.points[index];
   }

   /**
    * reset runs first so every start begins unposed. The first call builds particles, rest lengths
    * and sprites. Later calls only restore spec positions with zero velocity and keep the rest
    * lengths and sprites.
    */
   public void start(int gravity, int mapWidth, int mapHeight, BackgroundView view, RaceScreen screen) {
      this.reset();
      if (!this.initialized) {
         // relax keeps x at or above this value.
         this.minX = 0;
         this.maxX = Integer.MIN_VALUE;
         this.minY = Integer.MAX_VALUE;
         this.mapHeight = mapHeight;
         this.gravity = gravity;
         this.renderer = screen;
         // 2.5 in fixed point, used to scale acceleration on each step.
         this.timeScale = 2560;
         int spec = 0;
         int count = pointSpecs.length / 3;
         this.points = new Particle[count];

         for(int index = 0; index < count; spec += 3) {
            Particle point = new Particle(1, pointSpecs[spec] << 10, pointSpecs[spec + 1] << 10, 0);
            point.invMass = pointSpecs[spec + 2];
            if (index == 0) {
               // 9 px in fixed point, for particles 0 and 1.
               point.radius = 9216;
            }

            if (index == 1) {
               point.radius = 9216;
            }

            this.points[index] = point;
            ++index;
         }

         this.body = new Particle();
         int link = 0;
         int linkCount = this.linkTable.length / 5;

         // Stores each link's rest length.
         for(int index = 0; index < linkCount; link += 5) {
            Particle from = this.points[this.linkTable[link]];
            Particle to = this.points[this.linkTable[link + 1]];
            // Rest lengths are measured between the endpoints present after reset. setPose later
            // rewires entries 11 and 18, but their stored lengths stay the same.
            this.linkTable[link + 4] = MathUtil.length(to.x - from.x, to.y - from.y);
            ++index;
         }

         this.backWheel = this.points[0];
         this.frontWheel = this.points[1];
         this.pivotPoint = this.points[2];
         // backMount and backAxle are the same particle, as are handlePoint and frontAxle.
         this.backMount = this.points[4];
         this.handlePoint = this.points[5];
         this.headPoint = this.points[7];
         this.footPoint = this.points[8];
         this.hipPoint = this.points[6];
         this.handPoint = this.points[9];
         this.backAxle = this.points[4];
         this.frontAxle = this.points[5];
         // relax divides by the number of attached particles, so at least one particle must be
         // attached here.
         this.relax();
         this.bikeSprite = new WireSprite(this.bikeVertices, this.bikeFills, this.backAxle, this.frontAxle, true);
         this.torsoSprite = new WireSprite(this.torsoVertices, this.torsoFills, this.points[7], this.points[6], true);
         this.armSprite = new WireSprite(this.armVertices, this.armFills, this.points[7], this.points[9], true);
         this.legSprite = new WireSprite(this.legVertices, this.legFills, this.points[6], this.points[8], true);
         // A BikeSpring replaces the wire sprite unless ghost and wireBike are both set.
         if (!this.ghost || !this.wireBike) {
            this.bikeSprite = new BikeSpring("/cross/res/bike.bin", 48, 22, this.ghost ? 1 : 0, this.backAxle, this.frontAxle);
         }

         this.bikeSprite.setPosition(0, -10000);
         this.torsoSprite.setPosition(0, -10000);
         this.armSprite.setPosition(0, -10000);
         this.legSprite.setPosition(0, -10000);
         this.register(view);
         this.initialized = true;
      } else {
         int spec = 0;
         int count = pointSpecs.length / 3;

         for(int index = 0; index < count; spec += 3) {
            Particle point = this.points[index];
            point.x = pointSpecs[spec] << 10;
            point.y = pointSpecs[spec + 1] << 10;
            // Setting the old position equal to the current one gives zero velocity after a
            // restart.
            point.oldX = point.x;
            point.oldY = point.y;
            point.forceX = 0;
            point.forceY = 0;
            ++index;
         }

         this.register(view);
      }

   }

   private void register(BackgroundView view) {
      // The flag stops each sprite from being added twice across restarts.
      if (!this.addedToScheduler) {
         view.add(this.armSprite);
         view.add(this.legSprite);
         view.add(this.torsoSprite);
         view.add(this.bikeSprite);
         this.addedToScheduler = true;
      }

   }

   /**
    * Moving the old positions too keeps each particle's Verlet velocity unchanged.
    */
   public void shift(int dx, int dy) {
      int count = this.points.length;

      for(int index = 0; index < count; ++index) {
         Particle point = this.points[index];
         point.x += dx;
         point.y += dy;
         point.oldX += dx;
         point.oldY += dy;
      }

   }

   public void setLinkValue(int value) {
      // Index 69 is the rest length of entry 13, the link between particles 5 and 6.
      this.linkTable[69] = value;
   }

   private static final void transformPoints(int[] coords, int dx, int dy, int sin, int cos) {
      int length = coords.length;

      for(int index = 0; index < length; index += 2) {
         int pointX = coords[index] + dx;
         int pointY = coords[index + 1] + dy;
         coords[index] = pointX * cos - pointY * sin >> 10;
         coords[index + 1] = pointX * sin + pointY * cos >> 10;
      }

   }

   /**
    * Copies source first so the static table stays untouched. The copy is then rotated by the
    * direction from origin to toward and translated to origin. target must hold source.length
    * ints.
    */
   public static final void transformBetween(int[] source, int[] target, Particle origin, Particle toward) {
      System.arraycopy(source, 0, target, 0, source.length);
      int originX = origin.x;
      int originY = origin.y;
      int deltaX = toward.x - origin.x;
      int deltaY = toward.y - origin.y;
      int scale = MathUtil.inverseLength(deltaX, deltaY);
      int cos = deltaX * scale >> 10;
      int sin = deltaY * scale >> 10;
      int length = source.length;

      for(int index = 0; index < length; index += 2) {
         int pointX = target[index];
         int pointY = target[index + 1];
         target[index] = (pointX * cos - pointY * sin >> 10) + originX;
         target[index + 1] = (pointX * sin + pointY * cos >> 10) + originY;
      }

   }

   /**
    * One Verlet step: the new position is x + (x - oldX) + acc * timeScale, with gravity added to
    * the vertical acceleration. body becomes the mean of the attached particles and keeps its
    * previous mean as its old position.
    */
   public void relax() {
      int count = this.points.length;
      this.body.oldX = this.body.x;
      this.body.oldY = this.body.y;
      this.body.x = 0;
      this.body.y = 0;
      int counted = 0;

      for(int index = 0; index < count; ++index) {
         Particle point = this.points[index];
         point.accX = point.forceX * point.invMass >> 10;
         point.accY = (point.forceY * point.invMass >> 10) + this.gravity;
         int lastX = point.x;
         int lastY = point.y;
         point.x += point.x - point.oldX + (point.accX * this.timeScale >> 10);
         point.y += point.y - point.oldY + (point.accY * this.timeScale >> 10);
         point.oldX = lastX;
         point.oldY = lastY;
         if (point.x < this.minX) {
            point.x = this.minX;
         }

         if (point.attached != 0) {
            this.body.x += point.x;
            this.body.y += point.y;
            ++counted;
         }
      }

      // Throws if no particle is attached.
      this.body.x /= counted;
      this.body.y /= counted;
      // Pose targets are applied after integration, so posed limbs end each step pulled toward
      // their targets.
      this.applyPoseTargets();
   }

   public void solve() {
      int count = this.points.length;

      for(int index = 0; index < count; ++index) {
         // renderer is set by the first start.
         if (this.pointEnabled[index]) {
            Particle point = this.points[index];
            this.renderer.onCollision(point, this);
         }
      }

      int entry = 0;
      int entries = this.constraintTable.length / 5;

      for(int index = 0; index < entries; entry += 5) {
         if (this.constraintTable[entry + 4] != 0) {
            Particle point = this.points[this.constraintTable[entry]];
            Particle edgeStart = this.points[this.constraintTable[entry + 1]];
            Particle edgeEnd = this.points[this.constraintTable[entry + 2]];
            int minDistance = this.constraintTable[entry + 3];
            int edgeX = edgeEnd.x - edgeStart.x;
            int edgeY = edgeEnd.y - edgeStart.y;
            int scale = MathUtil.inverseLength(edgeX, edgeY);
            int dirX = edgeX * scale >> 10;
            int dirY = edgeY * scale >> 10;
            // The normal is the edge direction turned a quarter, (dirY, -dirX). distance is the
            // signed offset of the point along that normal.
            int normalX = dirY;
            int normalY = -dirX;
            int relX = point.x - edgeStart.x;
            int relY = point.y - edgeStart.y;
            int distance = relX * normalX + relY * normalY >> 10;
            // Pushes the point back across the edge and shares the correction with the edge ends.
            if (distance < minDistance) {
               int along = dirX * relX + dirY * relY >> 10;
               int projX = along * dirX >> 10;
               int projY = along * dirY >> 10;
               // along divided by the edge length gives where the point projects on the edge. It
               // is clamped to 0..1024 so the weights for the two edge ends stay between 0 and 1.
               int ratio = along * scale >> 10;
               if (ratio > 1024) {
                  ratio = 1024;
               }

               if (ratio < 0) {
                  ratio = 0;
               }

               // The point moves back along the normal by half the gap. The edge ends share the
               // other half in the opposite direction, weighted by ratio, so the end nearer the
               // projection moves more.
               int pushX = (distance - minDistance) * normalX >> 10;
               int pushY = (distance - minDistance) * normalY >> 10;
               int halfX = pushX >> 1;
               int halfY = pushY >> 1;
               edgeEnd.x += halfX * ratio >> 10;
               edgeEnd.y += halfY * ratio >> 10;
               int rest = 1024 - ratio;
               edgeStart.x += halfX * rest >> 10;
               edgeStart.y += halfY * rest >> 10;
               point.x -= halfX;
               point.y -= halfY;
            }
         }

         ++index;
      }

      entry = 0;
      entries = this.linkTable.length / 5;

      for(int index = 0; index < entries; entry += 5) {
         Particle from = this.points[this.linkTable[entry]];
         Particle to = this.points[this.linkTable[entry + 1]];
         int stiffness = this.linkTable[entry + 2];
         int mode = this.linkTable[entry + 3];
         int restLength = this.linkTable[entry + 4];
         int deltaX = to.x - from.x;
         int deltaY = to.y - from.y;
         int length = MathUtil.length(deltaX, deltaY);
         if (mode == 1024) {
            if (from.invMass != to.invMass) {
               // Divides by length, so coincident endpoints would throw. The correction is split
               // by inverse mass, so the particle with the larger invMass moves further.
               int correction = (length - restLength << 10) / (length * (from.invMass + to.invMass) >> 10);
               if (stiffness == 512) {
                  correction >>= 1;
               }

               int fromShare = correction * from.invMass >> 10;
               from.x += deltaX * fromShare >> 10;
               from.y += deltaY * fromShare >> 10;
               int toShare = correction * to.invMass >> 10;
               to.x -= deltaX * toShare >> 10;
               to.y -= deltaY * toShare >> 10;
            } else {
               // With equal masses, each end takes half of (length - rest) * stiffness / length. A
               // stiffness of 512 halves the correction once more.
               int correction = (length - restLength) * stiffness / length >> 1;
               if (stiffness == 512) {
                  correction >>= 1;
               }

               int shiftX = deltaX * correction >> 10;
               int shiftY = deltaY * correction >> 10;
               from.x += shiftX;
               from.y += shiftY;
               to.x -= shiftX;
               to.y -= shiftY;
            }
         } else if (mode == -1024) {
            from.pinTo(to);
         } else if (mode != 0) {
            // Any other mode applies a stiffness-scaled correction split by inverse mass, then
            // damps the link.
            int correction = (length - restLength) * stiffness / (length * (from.invMass + to.invMass) >> 10);
            int fromShare = from.invMass * correction >> 10;
            from.x += deltaX * fromShare >> 10;
            from.y += deltaY * fromShare >> 10;
            int toShare = to.invMass * correction >> 10;
            to.x -= deltaX * toShare >> 10;
            to.y -= deltaY * toShare >> 10;
            // Damps the relative velocity along the link.
            int fromVelX = from.x - from.oldX;
            int fromVelY = from.y - from.oldY;
            int toVelX = to.x - to.oldX;
            int toVelY = to.y - to.oldY;
            int relVelX = toVelX - fromVelX;
            int relVelY = toVelY - fromVelY;
            // 1048576 is 1024 squared, so this is 1/length in fixed point. A length of 2048 (2 px)
            // gives 512.
            int inverse = 1048576 / length;
            // The relative velocity is projected onto the link and scaled by mode. It is then
            // applied equally and oppositely to both ends.
            int impulse = ((deltaX * relVelX + deltaY * relVelY >> 10) * mode >> 10) * inverse >> 10;
            int impulseX = (deltaX * impulse >> 10) * inverse >> 10;
            int impulseY = (deltaY * impulse >> 10) * inverse >> 10;
            from.x += impulseX;
            from.y += impulseY;
            to.x -= impulseX;
            to.y -= impulseY;
         }

         ++index;
      }

   }

   /**
    * Repeating the current pose sets direction back to 1, so the motion extends again instead of
    * winding down. A new pose is taken only when the sled is idle (pose below 0) or the new pose
    * is 4. Any other request is dropped.
    */
   public void setPose(int newPose) {
      if (newPose == this.pose) {
         this.direction = 1;
      }

      if (this.pose < 0 || newPose == 4) {
         this.pose = newPose;
         // Turns off constraint entries 4 and 5, link 13 and the pins of particles 8 and 9.
         // Rewires links 11 and 18 to particles 8 and 9, and detaches feet, hands, hip and head
         // from the body mean.
         this.constraintTable[24] = 0;
         this.constraintTable[29] = 0;
         this.linkTable[68] = 0;
         this.linkTable[55] = 8;
         this.linkTable[91] = 9;
         this.linkTable[83] = 0;
         this.linkTable[88] = 0;
         this.direction = 1;
         this.pointEnabled[8] = true;
         this.pointEnabled[9] = true;
         this.pointEnabled[6] = true;
         this.footPoint.attached = 0;
         this.handPoint.attached = 0;
         this.hipPoint.attached = 0;
         this.headPoint.attached = 0;
      }
   }

   /**
    * Restores the seated setup that setPose undoes, with pose -1 meaning idle. The null check
    * covers the first start, which calls this before any particles exist.
    */
   public void reset() {
      this.constraintTable[24] = 1024;
      this.constraintTable[29] = 1024;
      this.linkTable[55] = 3;
      this.linkTable[91] = 5;
      this.linkTable[68] = 90;
      this.linkTable[83] = -1024;
      this.linkTable[88] = -1024;
      this.pointEnabled[8] = false;
      this.pointEnabled[9] = false;
      this.pointEnabled[6] = false;
      this.pose = -1;
      this.direction = 0;
      this.phase = 0;
      if (this.footPoint != null) {
         this.footPoint.attached = 1;
         this.handPoint.attached = 1;
         this.hipPoint.attached = 1;
         this.headPoint.attached = 1;
      }

   }

   private void applyPoseTargets() {
      // poseTargets has rows only for poses 0 to 3, so pose 4 must return here. It leaves the
      // limbs free until reset.
      if (this.pose < 0 || this.pose == 4) {
         return;
      }

      int current = this.pose;
      int row = this.pose * 5;
      // Frames stop at step 4, so the last frame is held while phase counts on up to poseLimits.
      int step = Math.min(4, this.phase);
      transformBetween(poseTargets[row + step], targetBuffer, this.backWheel, this.frontWheel);
      int offset = 0;
      int index = 0;

      // Moves each limb point halfway toward its target for the current phase.
      while(index < 4) {
         Particle point = this.points[limbIndices[index]];
         int pointX = point.x;
         int pointY = point.y;
         int moveX = targetBuffer[offset++] - pointX;
         int moveY = targetBuffer[offset++] - pointY;
         int halfX = moveX >> 1;
         int halfY = moveY >> 1;
         int newX = pointX + halfX;
         int newY = pointY + halfY;
         // Only phase 0 uses placeAt. Later phases change only x and y, so the next Verlet step
         // reads the move as velocity.
         if (this.phase == 0) {
            point.placeAt(newX, newY);
         } else {
            point.x = newX;
            point.y = newY;
         }

         ++index;
      }

      // phase climbs to poseLimits, then direction flips and phase counts down. The call that
      // takes it below 0 sets exitPose to pose + 4 and resets. With pose 0 and a limit of 8, phase
      // runs 0 to 8, then 7 to 0, then -1.
      if (this.pose != 4) {
         this.phase += this.direction;
         this.phase = Math.min(poseLimits[current], this.phase);
         if (this.direction > 0) {
            if (this.phase >= poseLimits[current]) {
               this.direction = -this.direction;
            }
         } else if (this.phase < 0) {
            this.exitPose = current + 4;
            this.reset();
         }
      }

   }

   /**
    * Draws links 2 and 4, between particles 0-3 and 1-5, as lines. Shifting right by 10 turns
    * fixed point into pixels.
    */
   public void paint(Graphics graphics) {
      graphics.setColor(0xC8C8C8);
      Particle from = this.points[this.linkTable[10]];
      Particle to = this.points[this.linkTable[11]];
      int fromX = from.x >> 10;
      int fromY = from.y >> 10;
      int toX = to.x >> 10;
      int toY = to.y >> 10;
      graphics.drawLine(fromX, fromY, toX, toY);
      from = this.points[this.linkTable[20]];
      to = this.points[this.linkTable[21]];
      fromX = from.x >> 10;
      fromY = from.y >> 10;
      toX = to.x >> 10;
      toY = to.y >> 10;
      graphics.drawLine(fromX, fromY, toX, toY);
   }
}
