/*
 * Animates numeric properties of scene objects (transforms, vectors, colours, projection, camera
 * state and 4x4 matrices) from their current values to target values over a time window. Each set
 * overload adds one or more Animation entries, one per node and Param, to an ordered set. capture
 * records each entry's start value and the window; interpolate then maps a timestamp to a 0..1
 * fraction through the chosen easing curve and writes the blended value into each entry's node.
 * finished writes every stop value and schedules the listeners on the SWT domain, where
 * non-persistent ones are dropped after one notification.
 */
package org.welrano.lib3d2.animation;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DMutableColor;
import org.welrano.lib3d2.state.C3DCameraState;
import org.welrano.lib3d2.trans.C3DMatrixTransform;
import org.welrano.lib3d2.trans.C3DProjectionMatrix;
import org.welrano.lib3d2.trans.C3DRotateXYZ;
import org.welrano.lib3d2.trans.C3DScale;
import org.welrano.lib3d2.trans.C3DTransRotXYZScale;
import org.welrano.lib3d2.trans.C3DTransScale;
import org.welrano.lib3d2.trans.C3DTranslate;
import org.welrano.math.MathUtilities;
import org.welrano.math.Matrix4x4;
import org.welrano.math.Vector3D;
import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.welrano.ui.GuardedRunnable;
import org.welrano.util.TextUtilities;

/**
 * Generic animation descriptor. The animation can be layered or execute from distinct and independent objects.
 * 
 */
public class KeyFrame {
    /**
     * Half of SIGMOID_RANGE, so the sigmoid exponent is zero at td = 0.5 and the curve is centred
     * on the middle of the window.
     */
    private static final double SIGMOID_RANGE2 = 3.5d; // 1 - 1/(1+exp^(-x)) = 0.03

    /**
     * Steepness of the sigmoid: as td goes from 0 to 1 the exponent -(7td - 3.5) runs from 3.5 to
     * -3.5.
     */
    private static final double SIGMOID_RANGE = 7d; // 1 - 1/(1+exp^(-x)) = 0.001

    /**
     * Added to asin's result in the ASIN curve to shift its range from [-π/2, π/2] to [0, π],
     * which is then divided by π.
     */
    private static final double PI2 = Math.PI / 2d;

    private static final boolean DBG = false;

    /**
     * One animated value; KeyFrame calls capture before blending, set(t) with a fraction between 0
     * and 1, and cancel to stop further writes.
     */
    @SuppressWarnings("all")
    public interface IAnimation<N> {

        void capture(boolean continuous);

        void set(double t);

        void cancel();

        boolean isCancelled();

    }

    /**
     * Binds one node and one Param to a stop value and reaches the node's property by checking the
     * node's runtime type, so one class serves every supported target.
     */
    private static class Animation<N> implements IAnimation<N> {

        private final N node;

        private final Param param;

        /**
         * NaN until a capture reads the node; while it is NaN, set writes the stop value directly.
         */
        private double start;

        private final double stop;

        /**
         * Once set, set becomes a no-op; only a non-continuous capture clears it again.
         */
        private boolean cancelled;

        public Animation(final N node, final Param param, final double stop) {
            this.node = node;
            this.param = param;
            this.stop = stop;
            this.start = Double.NaN;
        }

        @Override
        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void set(final double t) {
            if (cancelled) {
                return;
            }
            // Linear blend of the captured start and the stop value: start 2, stop 10, t 0.25
            // gives 2 + 8 * 0.25 = 4.
            final double s = Double.isNaN(start) ? stop : (stop - start) * t + start;
            // Most setters take float, so the blend is narrowed here; the Vector3D branch writes
            // the double s instead.
            final float s2 = (float) s; // might lose precision
            // The first matching instanceof branch wins, so for a node that matches more than one
            // type the order of these checks decides which setters are used.
            if (node instanceof C3DTransRotXYZScale) {
                switch (param) {
                case TX:
                    ((C3DTransRotXYZScale) node).tx(s2);
                    break;
                case TY:
                    ((C3DTransRotXYZScale) node).ty(s2);
                    break;
                case TZ:
                    ((C3DTransRotXYZScale) node).tz(s2);
                    break;
                case SX:
                    ((C3DTransRotXYZScale) node).sx(s2);
                    break;
                case SY:
                    ((C3DTransRotXYZScale) node).sy(s2);
                    break;
                case SZ:
                    ((C3DTransRotXYZScale) node).sz(s2);
                    break;
                case RX:
                    ((C3DTransRotXYZScale) node).rx(s2);
                    break;
                case RY:
                    ((C3DTransRotXYZScale) node).ry(s2);
                    break;
                case RZ:
                    ((C3DTransRotXYZScale) node).rz(s2);
                    break;
                default:
                    throw new IllegalArgumentException("Illegal param:" + param);
                }
            } else if (node instanceof C3DTransScale) {
                switch (param) {
                case TX:
                    ((C3DTransScale) node).tx(s2);
                    break;
                case TY:
                    ((C3DTransScale) node).ty(s2);
                    break;
                case TZ:
                    ((C3DTransScale) node).tz(s2);
                    break;
                case SX:
                    ((C3DTransScale) node).sx(s2);
                    break;
                case SY:
                    ((C3DTransScale) node).sy(s2);
                    break;
                case SZ:
                    ((C3DTransScale) node).sz(s2);
                    break;
                default:
                    throw new IllegalArgumentException("Illegal param:" + param);
                }
            } else if (node instanceof C3DTranslate) {
                switch (param) {
                case TX:
                    ((C3DTranslate) node).x(s2);
                    break;
                case TY:
                    ((C3DTranslate) node).y(s2);
                    break;
                case TZ:
                    ((C3DTranslate) node).z(s2);
                    break;
                default:
                    throw new IllegalArgumentException("Illegal param:" + param);
                }
            } else if (node instanceof Vector3D) {
                switch (param) {
                case TX:
                    ((Vector3D) node).c[0] = s;
                    break;
                case TY:
                    ((Vector3D) node).c[1] = s;
                    break;
                case TZ:
                    ((Vector3D) node).c[2] = s;
                    break;
                default:
                    throw new IllegalArgumentException("Illegal param:" + param);
                }
            } else if (node instanceof C3DScale) {
                switch (param) {
                case SX:
                    ((C3DScale) node).x(s2);
                    break;
                case SY:
                    ((C3DScale) node).y(s2);
                    break;
                case SZ:
                    ((C3DScale) node).z(s2);
                    break;
                default:
                    throw new IllegalArgumentException("Illegal param:" + param);
                }
            } else if (node instanceof C3DRotateXYZ) {
                switch (param) {
                case RX:
                    ((C3DRotateXYZ) node).x(s2);
                    break;
                case RY:
                    ((C3DRotateXYZ) node).y(s2);
                    break;
                case RZ:
                    ((C3DRotateXYZ) node).z(s2);
                    break;
                default:
                    throw new IllegalArgumentException("Illegal param:" + param);
                }
            } else if (node instanceof C3DMutableColor) {
                switch (param) {
                case RED:
                    ((C3DMutableColor) node).setRed(s2);
                    break;
                case GREEN:
                    ((C3DMutableColor) node).setGreen(s2);
                    break;
                case BLUE:
                    ((C3DMutableColor) node).setBlue(s2);
                    break;
                case ALPHA:
                    ((C3DMutableColor) node).setAlpha(s2);
                    break;
                default:
                    throw new IllegalArgumentException("Illegal param:" + param);
                }
            } else if (node instanceof C3DProjectionMatrix) {
                final C3DProjectionMatrix pm = (C3DProjectionMatrix) node;
                switch (param) {
                case ANGLE:
                    // The angle is interpolated in the form produced by MathUtilities.angleWrap,
                    // both for the captured start and for the stop built by set, so it is
                    // converted back with angleUnwrap before storing.
                    pm.angle(MathUtilities.angleUnwrap(s2));
                    break;
                case ASPECT:
                    pm.aspect(s2);
                    break;
                case ORTHO:
                    // set(C3DProjectionMatrix, ...) stores 1 or 0 as the stop, and intermediate
                    // fractions are passed through unchanged.
                    pm.ortho(s2);
                    break;
                default:
                    throw new IllegalArgumentException("Illegal param:" + param);
                }
            } else if (node instanceof C3DCameraState) {
                final C3DCameraState cs = (C3DCameraState) node;
                // This switch has no default, so params other than ANGLE and DISTANCE are ignored
                // for camera state instead of throwing.
                switch (param) {
                case ANGLE:
                    cs.angleOfView = MathUtilities.angleUnwrap(s2);
                    break;
                case DISTANCE:
                    cs.setDistance(s2);
                    break;
                }
            } else if (node instanceof C3DMatrixTransform) {
                final C3DMatrixTransform mt = (C3DMatrixTransform) node;
                // Params are numbered in column-first order: MATRIXk writes row k % 4, column k /
                // 4, so MATRIX06 goes to m21 (6 % 4 = 2, 6 / 4 = 1).
                switch (param) {
                case MATRIX00:
                    mt.m00(s2);
                    break;
                case MATRIX01:
                    mt.m10(s2);
                    break;
                case MATRIX02:
                    mt.m20(s2);
                    break;
                case MATRIX03:
                    mt.m30(s2);
                    break;
                case MATRIX04:
                    mt.m01(s2);
                    break;
                case MATRIX05:
                    mt.m11(s2);
                    break;
                case MATRIX06:
                    mt.m21(s2);
                    break;
                case MATRIX07:
                    mt.m31(s2);
                    break;
                case MATRIX08:
                    mt.m02(s2);
                    break;
                case MATRIX09:
                    mt.m12(s2);
                    break;
                case MATRIX10:
                    mt.m22(s2);
                    break;
                case MATRIX11:
                    mt.m32(s2);
                    break;
                case MATRIX12:
                    mt.m03(s2);
                    break;
                case MATRIX13:
                    mt.m13(s2);
                    break;
                case MATRIX14:
                    mt.m23(s2);
                    break;
                case MATRIX15:
                    mt.m33(s2);
                    break;
                }
            } else {
                // A node of any type not listed above is rejected.
                throw new IllegalArgumentException("Illegal type:" + node.getClass().getName());
            }
        }

        @Override
        public void capture(final boolean continuous) {
            // A continuous capture only fills a start that is still NaN, so the repeated calls
            // from interpolate read the node once, for entries that were not captured by
            // capture(long, long).
            if (continuous && !Double.isNaN(start)) {
                return;
            }
            // A fresh capture re-arms an entry that an earlier cancel stopped; a continuous
            // capture keeps the cancelled state.
            if (!continuous) {
                cancelled = false;
            }
            if (node instanceof C3DTransRotXYZScale) {
                switch (param) {
                case TX:
                    start = ((C3DTransRotXYZScale) node).tx();
                    break;
                case TY:
                    start = ((C3DTransRotXYZScale) node).ty();
                    break;
                case TZ:
                    start = ((C3DTransRotXYZScale) node).tz();
                    break;
                case SX:
                    start = ((C3DTransRotXYZScale) node).sx();
                    break;
                case SY:
                    start = ((C3DTransRotXYZScale) node).sy();
                    break;
                case SZ:
                    start = ((C3DTransRotXYZScale) node).sz();
                    break;
                case RX:
                    start = ((C3DTransRotXYZScale) node).rx();
                    break;
                case RY:
                    start = ((C3DTransRotXYZScale) node).ry();
                    break;
                case RZ:
                    start = ((C3DTransRotXYZScale) node).rz();
                    break;
                default:
                    throw new IllegalArgumentException("Illegal param:" + param);
                }
            } else if (node instanceof C3DTransScale) {
                switch (param) {
                case TX:
                    start = ((C3DTransScale) node).tx();
                    break;
                case TY:
                    start = ((C3DTransScale) node).ty();
                    break;
                case TZ:
                    start = ((C3DTransScale) node).tz();
                    break;
                case SX:
                    start = ((C3DTransScale) node).sx();
                    break;
                case SY:
                    start = ((C3DTransScale) node).sy();
                    break;
                case SZ:
                    start = ((C3DTransScale) node).sz();
                    break;
                default:
                    throw new IllegalArgumentException("Illegal param:" + param);
                }
            } else if (node instanceof C3DTranslate) {
                switch (param) {
                case TX:
                    start = ((C3DTranslate) node).x();
                    break;
                case TY:
                    start = ((C3DTranslate) node).y();
                    break;
                case TZ:
                    start = ((C3DTranslate) node).z();
                    break;
                default:
                    throw new IllegalArgumentException("Illegal param:" + param);
                }
            } else if (node instanceof Vector3D) {
                switch (param) {
                case TX:
                    start = ((Vector3D) node).c[0];
                    break;
                case TY:
                    start = ((Vector3D) node).c[1];
                    break;
                case TZ:
                    start = ((Vector3D) node).c[2];
                    break;
                default:
                    throw new IllegalArgumentException("Illegal param:" + param);
                }
            } else if (node instanceof C3DScale) {
                switch (param) {
                case SX:
                    start = ((C3DScale) node).x();
                    break;
                case SY:
                    start = ((C3DScale) node).y();
                    break;
                case SZ:
                    start = ((C3DScale) node).z();
                    break;
                default:
                    throw new IllegalArgumentException("Illegal param:" + param);
                }
            } else if (node instanceof C3DRotateXYZ) {
                switch (param) {
                case RX:
                    start = ((C3DRotateXYZ) node).x();
                    break;
                case RY:
                    start = ((C3DRotateXYZ) node).y();
                    break;
                case RZ:
                    start = ((C3DRotateXYZ) node).z();
                    break;
                default:
                    throw new IllegalArgumentException("Illegal param:" + param);
                }
            } else if (node instanceof C3DColor) {
                switch (param) {
                case RED:
                    start = ((C3DColor) node).getRed();
                    break;
                case GREEN:
                    start = ((C3DColor) node).getGreen();
                    break;
                case BLUE:
                    start = ((C3DColor) node).getBlue();
                    break;
                case ALPHA:
                    start = ((C3DColor) node).getAlpha();
                    break;
                default:
                    throw new IllegalArgumentException("Illegal param:" + param);
                }
            } else if (node instanceof C3DProjectionMatrix) {
                switch (param) {
                case ANGLE:
                    // Wrapped with the same function that set applies to the stop angle, so start
                    // and stop are blended in the same form.
                    start = MathUtilities.angleWrap(((C3DProjectionMatrix) node).angle());
                    break;
                case ASPECT:
                    start = ((C3DProjectionMatrix) node).aspect();
                    break;
                case ORTHO:
                    start = ((C3DProjectionMatrix) node).ortho();
                    break;
                // Other params leave start as it was here, whereas set throws for them.
                default:
                    break;
                }
            } else if (node instanceof C3DCameraState) {
                switch (param) {
                case ANGLE:
                    start = MathUtilities.angleWrap(((C3DCameraState) node).getAngleOfView());
                    break;
                case DISTANCE:
                    start = ((C3DCameraState) node).getDistance();
                    break;
                }
            } else if (node instanceof C3DMatrixTransform) {
                // Same column-first mapping as in set: MATRIXk reads row k % 4, column k / 4.
                switch (param) {
                case MATRIX00:
                    start = ((C3DMatrixTransform) node).m00();
                    break;
                case MATRIX01:
                    start = ((C3DMatrixTransform) node).m10();
                    break;
                case MATRIX02:
                    start = ((C3DMatrixTransform) node).m20();
                    break;
                case MATRIX03:
                    start = ((C3DMatrixTransform) node).m30();
                    break;
                case MATRIX04:
                    start = ((C3DMatrixTransform) node).m01();
                    break;
                case MATRIX05:
                    start = ((C3DMatrixTransform) node).m11();
                    break;
                case MATRIX06:
                    start = ((C3DMatrixTransform) node).m21();
                    break;
                case MATRIX07:
                    start = ((C3DMatrixTransform) node).m31();
                    break;
                case MATRIX08:
                    start = ((C3DMatrixTransform) node).m02();
                    break;
                case MATRIX09:
                    start = ((C3DMatrixTransform) node).m12();
                    break;
                case MATRIX10:
                    start = ((C3DMatrixTransform) node).m22();
                    break;
                case MATRIX11:
                    start = ((C3DMatrixTransform) node).m32();
                    break;
                case MATRIX12:
                    start = ((C3DMatrixTransform) node).m03();
                    break;
                case MATRIX13:
                    start = ((C3DMatrixTransform) node).m13();
                    break;
                case MATRIX14:
                    start = ((C3DMatrixTransform) node).m23();
                    break;
                case MATRIX15:
                    start = ((C3DMatrixTransform) node).m33();
                    break;

                }
            } else {
                throw new IllegalArgumentException("Illegal type:" + node.getClass().getName());
            }
        }

        @Override
        public int hashCode() {
            // Uses only the param, which keeps it consistent with equals because equal entries
            // always share a param; entries for different nodes may share a hash.
            return param.ordinal();
        }

        @Override
        public boolean equals(final Object that) {
            if (that == null) {
                return false;
            }
            try {
                final Animation<?> a = (Animation<?>) that;
                // Two entries are equal when they target the same node instance and the same
                // param; the stop value is ignored, so a newer target replaces an older one in the
                // set.
                return a.node != node || a.param != param ? false : true;
            } catch (final Exception e) {
                return false;
            }
        }

        @Override
        public String toString() {
            return "Animation[" + param.name() + "] " + start + "->" + stop;
        }

    }

    /**
     * Notified by runListeners; an entry whose isPersistent returns false is removed after its
     * first notification.
     */
    List<IKeyFrameListener> listeners = new LinkedList<IKeyFrameListener>();

    /**
     * Easing curves that map the elapsed fraction td to the applied fraction mt. At td 0.25:
     * LINEAR 0.25, SQUARE 0.0625, SQUAREROOT 0.5, COS about 0.146, CUBIC 0.156, ASIN 1/3, SIGMOID
     * about 0.148, BINARY 0.
     */
    public enum Interpolation {
        BINARY, // sets without interpolation starts at 0.5 (completed)
        LINEAR, // linear increment
        ASIN, // inverse sine
        SIGMOID,
        COS,
        SQUARE,
        SQUAREROOT,
        CUBIC
    }

    /**
     * Properties an entry can drive; the MATRIX params are numbered in column-first order to match
     * Matrix4x4.toArrayColumnFirst.
     */
    public enum Param {
        TX, TY, TZ, //
        SX, SY, SZ, //
        RX, RY, RZ, //
        RED, GREEN, BLUE, ALPHA, //
        MATRIX00, MATRIX01, MATRIX02, MATRIX03, //
        MATRIX04, MATRIX05, MATRIX06, MATRIX07, //
        MATRIX08, MATRIX09, MATRIX10, MATRIX11, //
        MATRIX12, MATRIX13, MATRIX14, MATRIX15, //
        ANGLE, ASPECT, ORTHO, DISTANCE
    }

    /**
     * Insertion-ordered, and by Animation.equals holds at most one entry for each node and param
     * pair.
     */
    private LinkedHashSet<IAnimation<?>> animations = new LinkedHashSet<IAnimation<?>>();

    private Interpolation interpolation;

    /**
     * Compared with System.currentTimeMillis in isRunning, so interpolate expects timestamps in
     * the same milliseconds.
     */
    protected long startTime;

    protected long stopTime;

    public KeyFrame(final Interpolation interpolation) {
        this.interpolation = interpolation;
    }

    /**
     * True only when the current time lies inside the captured window, ends included; before
     * capture both bounds are 0.
     */
    public synchronized boolean isRunning() {
        final long t = System.currentTimeMillis();
        if (t < startTime || t > stopTime) {
            return false;
        }
        return true;
    }

    /**
     * The remove comes first because LinkedHashSet.add keeps an existing equal element, which
     * would leave the old stop value in place; this way the new entry replaces it and moves to the
     * end.
     */
    public synchronized void add(final IAnimation<?> animation) {
        animations.remove(animation);
        animations.add(animation);
    }

    public synchronized void set(final Vector3D n, final Param p, final double v) {
        add(new Animation<Vector3D>(n, p, v));
    }

    /**
     * The float target is widened to double for the entry's stop value.
     */
    public synchronized void set(final C3DTransRotXYZScale n, final Param p, final float v) {
        add(new Animation<C3DTransRotXYZScale>(n, p, v));
    }

    public synchronized void set(final C3DTranslate n, final Param p, final double v) {
        add(new Animation<C3DTranslate>(n, p, v));
    }

    public synchronized void set(final C3DRotateXYZ n, final Param p, final float v) {
        add(new Animation<C3DRotateXYZ>(n, p, v));
    }

    public synchronized void set(final C3DTransScale n, final Param p, final float v) {
        add(new Animation<C3DTransScale>(n, p, v));
    }

    public synchronized void set(final C3DScale n, final Param p, final float v) {
        add(new Animation<C3DScale>(n, p, v));
    }

    /**
     * Creates one entry per channel, taking each stop from the target colour.
     */
    public synchronized void set(final C3DMutableColor n, final C3DColor v) {
        add(new Animation<C3DMutableColor>(n, Param.RED, v.getRed()));
        add(new Animation<C3DMutableColor>(n, Param.GREEN, v.getGreen()));
        add(new Animation<C3DMutableColor>(n, Param.BLUE, v.getBlue()));
        add(new Animation<C3DMutableColor>(n, Param.ALPHA, v.getAlpha()));
    }

    /**
     * ortho becomes 1 or 0 so it can be blended like the other values, and the angle is wrapped to
     * match capture.
     */
    public synchronized void set(final C3DProjectionMatrix n, final boolean ortho, final float angle, final float aspect) {
        add(new Animation<C3DProjectionMatrix>(n, Param.ANGLE, MathUtilities.angleWrap(angle)));
        add(new Animation<C3DProjectionMatrix>(n, Param.ASPECT, aspect));
        add(new Animation<C3DProjectionMatrix>(n, Param.ORTHO, ortho ? 1f : 0f));
    }

    /**
     * The angle is narrowed to float before wrapping, as angleWrap is called with a float here.
     */
    public synchronized void set(final C3DCameraState n, final double a, final double d) {
        add(new Animation<C3DCameraState>(n, Param.ANGLE, MathUtilities.angleWrap((float) a)));
        add(new Animation<C3DCameraState>(n, Param.DISTANCE, d));
    }

    /**
     * Column-first indexes line up with MATRIX00..MATRIX15, so v[k] is the stop for MATRIXk.
     */
    public synchronized void set(final C3DMatrixTransform n, final Matrix4x4 m) {
        final double[] v = m.toArrayColumnFirst(null);
        add(new Animation<C3DMatrixTransform>(n, Param.MATRIX00, v[0]));
        add(new Animation<C3DMatrixTransform>(n, Param.MATRIX01, v[1]));
        add(new Animation<C3DMatrixTransform>(n, Param.MATRIX02, v[2]));
        add(new Animation<C3DMatrixTransform>(n, Param.MATRIX03, v[3]));
        add(new Animation<C3DMatrixTransform>(n, Param.MATRIX04, v[4]));
        add(new Animation<C3DMatrixTransform>(n, Param.MATRIX05, v[5]));
        add(new Animation<C3DMatrixTransform>(n, Param.MATRIX06, v[6]));
        add(new Animation<C3DMatrixTransform>(n, Param.MATRIX07, v[7]));
        add(new Animation<C3DMatrixTransform>(n, Param.MATRIX08, v[8]));
        add(new Animation<C3DMatrixTransform>(n, Param.MATRIX09, v[9]));
        add(new Animation<C3DMatrixTransform>(n, Param.MATRIX10, v[10]));
        add(new Animation<C3DMatrixTransform>(n, Param.MATRIX11, v[11]));
        add(new Animation<C3DMatrixTransform>(n, Param.MATRIX12, v[12]));
        add(new Animation<C3DMatrixTransform>(n, Param.MATRIX13, v[13]));
        add(new Animation<C3DMatrixTransform>(n, Param.MATRIX14, v[14]));
        add(new Animation<C3DMatrixTransform>(n, Param.MATRIX15, v[15]));
    }

    /**
     * Not synchronized, unlike the other mutators.
     */
    public void addListener(final IKeyFrameListener listener) {
        listeners.add(listener);
    }

    /**
     * Must come before interpolate: it reads every entry's current value as its start, clears
     * cancellation and stores the time window that interpolate maps to 0..1.
     */
    public synchronized void capture(final long startTime, final long stopTime) {
        for (final IAnimation<?> a : animations) {
            a.capture(false);
        }
        this.startTime = startTime;
        this.stopTime = stopTime;
    }

    /**
     * Cancels each of this frame's entries that the other frame also targets (same node and
     * param), so that two frames do not write the same property.
     */
    public synchronized void cancel(final KeyFrame better) {
        // Every entry equals itself, so without this check a frame would cancel all of its own
        // entries.
        if (better == this) {
            return;
        }
        for (final IAnimation<?> a : animations) {
            for (final IAnimation<?> ba : better.animations) {
                if (ba.equals(a)) {
                    a.cancel();
                    break;
                }
            }
        }
    }

    /**
     * Stops all entries until the next capture(long, long) re-arms them.
     */
    public synchronized void cancel() {
        for (final IAnimation<?> a : animations) {
            a.cancel();
        }
    }

    /**
     * Writes every stop value, then notifies the listeners.
     */
    public final synchronized void finished(final Animator animator) {
        set();
        runListeners();
    }

    /**
     * The listeners run later, on the SWT domain and asynchronously, outside this object's lock;
     * nothing is scheduled when the list is empty.
     */
    public final synchronized void runListeners() {
        if (!listeners.isEmpty()) {
            ExecDomain.SWT.schedule(new GuardedRunnable() {
                @Override
                public void runGuarded() {
                    for (final Iterator<IKeyFrameListener> i = listeners.iterator(); i.hasNext();) {
                        final IKeyFrameListener l = i.next();
                        l.finished();
                        if (!l.isPersistent()) {
                            i.remove();
                        }
                    }
                }
            }, Exec.ASYNC);
        }
    }

    /**
     * Returns true when the animation is over: after stopTime, or when every entry is cancelled.
     * Returns false before startTime without touching any node. Example: window 1000..2000 and t
     * 1500 give td 0.5.
     */
    public synchronized boolean interpolate(final long t) {
        if (t < startTime) {
            return false;
        }
        if (t > stopTime) {
            return true;
        }
        final double dt = t - startTime;
        final double sdt = stopTime - startTime;
        // A zero-length window avoids the division by zero and counts as complete.
        final double td = sdt == 0d ? 1d : dt / sdt; // 0-1
        double mt = 0;
        switch (interpolation) {
        case BINARY:
            // Holds the start value for the first half of the window, then jumps to the stop
            // value.
            mt = td < 0.5 ? 0 : 1;
            break;
        case LINEAR:
            mt = td;
            break;
        case ASIN:
            // asin of 2td - 1, shifted and scaled: td 0.25 gives asin(-0.5) = -π/6, and (π/2 -
            // π/6) / π = 1/3.
            final double as = 2d * td - 1d;
            final double r = Math.asin(as);
            mt = (PI2 + r) / Math.PI;
            break;
        case SIGMOID:
            // Logistic curve: at td 0 the exponent is 3.5 and mt is about 1 / (1 + 33.1) ≈ 0.029;
            // at td 0.5 mt is 0.5.
            final double e = Math.pow(Math.E, -(SIGMOID_RANGE * td - SIGMOID_RANGE2));
            mt = 1d / ( 1d + e);
            break;
        case COS:
            // Half a cosine period rescaled to 0..1: td 0.5 gives (1 - 0) / 2 = 0.5.
            mt = (1d - Math.cos(Math.PI * td)) / 2d;
            break;
        case SQUARE:
            mt = td * td;
            break;
        case SQUAREROOT:
            mt = Math.sqrt(td);
            break;
        case CUBIC:
            // 3td² - 2td³, flat at both ends: td 0.25 gives 2.5 * 0.0625 = 0.156, and td 0.5 gives
            // 0.5.
            mt = ((3d - 2d * td) * td * td);
            break;

        }
        // Keeps every curve's output inside 0..1 before it is applied.
        mt = MathUtilities.clamp(0d, 1d, mt);
        int stopped = 0;
        for (final IAnimation<?> a : animations) {
            // Reads a start value only for entries that were never captured, for instance ones
            // added after capture(long, long).
            a.capture(true);
            if (a.isCancelled()) {
                stopped++;
            } else {
                a.set(mt);
            }
        }
        // True when every entry is cancelled; an empty set also gives 0 == 0 and so reports
        // completion.
        if (stopped == animations.size()) {
            return true;
        }
        return false;
    }

    /**
     * Applies t = 1, so every entry that is not cancelled writes its exact stop value.
     */
    public synchronized void set() {
        for (final IAnimation<?> a : animations) {
            a.set(1);
        }
    }

    /**
     * Removes every entry.
     */
    public synchronized void clear() {
        animations.clear();
    }

    @Override
    public String toString() {
        // Lists each entry as its param with start and stop values.
        return TextUtilities.toString(animations);
    }

}
