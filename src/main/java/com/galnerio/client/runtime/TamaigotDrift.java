package com.galnerio.client.runtime;

public final class TamaigotDrift {
 public double mousePhase;
 public double mouseSway;
 public double mouseSmoothX;
 public double mouseSmoothY;
 public double touchPhase;
 public double touchSway;
 public double touchTurnX;
 public double touchTurnY;
 public double touchTurnVelocity;
 public double compassPhase;
 public boolean compassMoved;
 /** Where the page pushes the creature, each axis in [-1, 1]. */
 public double targetX;
 public double targetY;
 /** The position the drift tick has reached; TamaigotBodyBox places the window from it. */
 public double currentX;
 public double currentY;
 /** The position last applied to the window. */
 public double lastX;
 public double lastY;
 public double velocityX;
 public double velocityY;
 public double baselineX;
 public double baselineY;
 /** False until the first push, so the tick does not drift in from the origin. */
 public boolean initialized;

 /** Advances a position in [-1, 1] by dt; returns the new position, velocity and baseline. */
 public static double[] step(double position, double velocity, double target, double baseline, double dt) {
  double abs = Math.abs(position);
  double newVelocity = 0.0;
  double offset;
  double shift;
  // Near an edge, when the target pulls further out, the baseline follows with time constant 3;
  // otherwise it creeps by offset * dt / 300.
  if (abs >= 0.95 && (offset = target - baseline) * position > 0.0) {
   shift = (1 - Math.exp(-dt / 3.0)) * offset;
  } else {
   shift = (target - baseline) * dt / 300.0;
  }
  double newBaseline = baseline + shift;
  // The pull saturates at 0.12 through tanh, against a weak 0.03 spring to the centre. For
  // example, position 0, velocity 0, target 1, baseline 0 and dt 1 give a new position of about
  // 0.073.
  double accelerated = (Math.tanh((target - newBaseline) / 0.1) * 0.1 * 1.2 - 0.03 * position) * dt + velocity;
  // Velocity decays by exp(-0.5 * dt) and is capped to ±0.12.
  double max = Math.max(-0.12, Math.min(0.12, Math.exp(-0.5 * dt) * accelerated));
  double newPosition = dt * max + position;
  if (newPosition > 1.0 || newPosition < -1.0) {
   newPosition = Math.signum(newPosition);
   // at the edge, only keep a velocity that points back inside
   if (!(max * newPosition > 0.0)) {
    newVelocity = max;
   }
  } else {
   newVelocity = max;
  }
  return new double[]{newPosition, newVelocity, newBaseline};
 }

 public static final class Companion {}
}
