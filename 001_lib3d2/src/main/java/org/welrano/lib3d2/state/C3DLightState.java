/*
 * Holds the scene's sun and ambient lighting settings plus shadow and ambient-occlusion options,
 * exposes them as annotated adaptable fields for editing, and turns them into shader uniforms. The
 * sun direction comes either from directly entered elevation and azimuth, or from time, month and
 * time zone combined with the viewer's geographic position through SunCalc. Each date-input
 * setter, and setup when that position changes, recomputes the date-based angles. setup derives
 * ambient and diffuse colours, moves the light direction into view space and pushes uniforms
 * through the renderer. calculateShadowPlane projects a bounding box along the light onto its base
 * to size a ground shadow quad, and the preference methods persist the raw fields.
 */
package org.welrano.lib3d2.state;

import static org.welrano.lib3d2.preferences.PreferenceConstants.*;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.media.opengl.GL4;

import org.welrano.adapters.AdaptableHelper;
import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.AbstractFixedListProvider;
import org.welrano.caf.AdaptableField;
import org.welrano.caf.FieldInfo;
import org.welrano.caf.Flags;
import org.welrano.caf.I18Ncaf;
import org.welrano.caf.IAdaptableObject;
import org.welrano.caf.IFixedListProvider;
import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.I18N;
import org.welrano.lib3d2.preferences.IC3DPreferencesCallback;
import org.welrano.math.MathUtilities;
import org.welrano.math.SunCalc;
import org.welrano.math.Vector3Df;
import org.welrano.ui.preferences.PreferencesUtilities;

public class C3DLightState implements IAdaptableObject {

    public static final SunPositionSource DEFAULT_SUNPOS_SOURCE = SunPositionSource.DIRECT_ANGLE_ENTRY;

    public static final float DEFAULT_TIME = 12f;

    public static final int DEFAULT_TIMEZONE = 0;

    public static final int DEFAULT_MONTH = 6;

    public static final float DEFAULT_LAT = 50f;

    /**
     * Expressed in the internal longitude convention (negated and shifted by 180), so -300 matches
     * an entered azimuth of 120 degrees: -120 - 180 = -300.
     */
    public static final float DEFAULT_LONG = -300;

    public static final float DEFAULT_SUN_INT = 0.8f;

    public static final float DEFAULT_AMBIENT_INT = 0.5f;

    public static final float DEFAULT_SHADOW_ATT = 0.3f;

    public static final ShadowQuality DEFAULT_SHADOW_QUALITY = ShadowQuality.INTERACTIVE;

    public static final TransparencyQuality DEFAULT_TRANSPARENCY_QUALITY = TransparencyQuality.HIGH;

    public static final float DEFAULT_SSAO_ATT = 0.6f;

    public static final float DEFAULT_SSAO_RADIUS = 5;

    public static final int DEFAULT_SSAO_FILTER_RADIUS = 4;

    public static final SSAOSamples DEFAULT_SSAO_SAMPLES = SSAOSamples.INTERACTIVE;

    public static final SSAORadiusMode DEFAULT_SSAO_RADIUS_MODE = SSAORadiusMode.INTERACTIVE;

    public static final String F_SUNPOS_SOURCE = "Sun position source"; //$NON-NLS-1$

    public static final String F_TIME = "Time"; //$NON-NLS-1$

    public static final String F_TIMEZONE = "Time Zone"; //$NON-NLS-1$

    public static final String F_MONTH = "Month"; //$NON-NLS-1$

    public static final String F_LAT = "Solar elevation angle"; //$NON-NLS-1$

    public static final String F_LONG = "Solar azimuth angle"; //$NON-NLS-1$

    public static final String F_INT = "Solar intensity"; //$NON-NLS-1$

    public static final String F_AMBIENT_INT = "Ambient intensity"; //$NON-NLS-1$

    public static final String F_SHADOW_ATT = "Shadow attenuation"; //$NON-NLS-1$

    public static final String F_SHADOW_QUALITY = "Shadow quality"; //$NON-NLS-1$

    public static final String F_SSAO_ATT = "Ambient occlusion attenuation"; //$NON-NLS-1$

    public static final String F_SSAO_RADIUS = "Ambient occlusion radius"; //$NON-NLS-1$

    public static final String F_SSAO_RADIUS_MODE = "Radius mode"; //$NON-NLS-1$

    public static final String F_SSAO_SAMPLES = "Ambient occlusion samples"; //$NON-NLS-1$

    public static final String F_SUNPOS_SOURCE_TIP = "time/date or manual entry of angles"; //$NON-NLS-1$

    public static final String F_TIME_TIP = "Time of day (0-24)"; //$NON-NLS-1$

    public static final String F_TIMEZONE_TIP = "Relative to UTC (-12 to +12)"; //$NON-NLS-1$

    public static final String F_MONTH_TIP = "Month (1-12)"; //$NON-NLS-1$

    public static final String F_LAT_TIP = "Latitude angle of incidence (90 degrees means light from top i.e. high noon)"; //$NON-NLS-1$

    public static final String F_LONG_TIP = "Longitude angle of incidence (0=north, 90=east, 180=south, 270=west)"; //$NON-NLS-1$

    public static final String F_INT_TIP = "Sun intensity (0 = min, 1 = max)"; //$NON-NLS-1$

    public static final String F_AMBIENT_INT_TIP = "Ambient intensity (0 = min, 1 = max)"; //$NON-NLS-1$

    public static final String F_SHADOW_ATT_TIP = "Shadow attenuation (0 = min, 1 = max)"; //$NON-NLS-1$

    public static final String F_SHADOW_QUALITY_TIP = "Shadow Quality (low, medium, high)"; //$NON-NLS-1$

    public static final String F_SSAO_ATT_TIP = "Screen space ambient occlusion attenuation (0 = min, 1 = max)"; //$NON-NLS-1$

    public static final String F_SSAO_RADIUS_TIP = "Radius in meters"; //$NON-NLS-1$

    public static final String F_SSAO_RADIUS_MODE_TIP = "Determines how radius is calculated"; //$NON-NLS-1$

    public static final String F_SSAO_SAMPLES_TIP = "Number of screen space ambient occlusion samples"; //$NON-NLS-1$

    private static final String UTC = "UTC";

    /**
     * Selects which angle pair getLightLatitude and getLightLongitude return: the entered angles
     * or the ones calcSunposFromDate derives.
     */
    public enum SunPositionSource {
        TIME_DATE("Time and Month"), //$NON-NLS-1$
        DIRECT_ANGLE_ENTRY("Direct Solar Angle Entry"); //$NON-NLS-1$

        String txt;

        private SunPositionSource(String txt) {
            this.txt = txt;
        }

        @Override
        public String toString() { return txt;}
    }

    public enum ShadowQuality {
        LOW("Low"), //$NON-NLS-1$
        MEDIUM("Medium"), //$NON-NLS-1$
        HIGH("High"), //$NON-NLS-1$
        INTERACTIVE("Interactive")
        ; //$NON-NLS-1$

        private String quality;

        private ShadowQuality(String quality) {
            this.quality = quality;
        }

        public String toString() {
            return this.quality;
        }
    }

    public enum TransparencyQuality {
        LOW("Low"), //$NON-NLS-1$
        HIGH("High")
        ; //$NON-NLS-1$

        private String quality;

        private TransparencyQuality(String quality) {
            this.quality = quality;
        }

        public String toString() {
            return this.quality;
        }
    }

    public enum SSAORadiusMode {
        INTERACTIVE("Interactive"), MANUAL("Manual"); //$NON-NLS-1$ //$NON-NLS-2$

        private String mode;

        private SSAORadiusMode(String mode) {
            this.mode = mode;
        }

        public String toString() {
            return mode;
        }
    }

    public enum SSAOSamples {
        A(8),
        B(16),
        C(32),
        D(64),
        /**
         * INTERACTIVE carries 0 samples, which toString and toLocalizedString show as a word
         * instead of the number.
         */
        INTERACTIVE(0)
        ; //$NON-NLS-1$

        private int samples;

        private SSAOSamples(int samples) {
            this.samples = samples;
        }

        public int getSamples() { return samples; }


        public String toString() {
            if (samples == 0) {
                return "Interactive"; //$NON-NLS-1$
            }
            return Integer.toString(samples);
        }

        public String toLocalizedString() {
            if (samples == 0) {
                return I18N.INTERACTIVE.value();
            }
            return Integer.toString(samples);
        }

        public int toInt() {
            return samples;
        }

    }

    /**
     * Fractional hour of day, e.g. 12.75 means 12:45; calcSunposFromDate splits it into hours,
     * minutes and seconds.
     */
    public float lightTime;

    /**
     * Whole-hour offset from UTC; the offered list runs from -12 to +12.
     */
    public int lightTimeZone;

    /**
     * One-based month as used by the month list; setMonth yields 0 for a name not found in months.
     */
    public int lightMonth;

    private float lightLatitude;

    /**
     * Holds -azimuth - 180 rather than the entered azimuth; getPosition and the preference store
     * use this raw value.
     */
    private float lightLongitude;

    // light intensities

    public float lightInt;

    public float lightAmbientInt;

    // shadow effects attenuation

    public float lightShadowAtt;

    @AdaptableField(name = F_SSAO_ATT, tooltip = F_SSAO_ATT_TIP, min = 0.0, max = 1.0, prefix = "zzz5")
    public float ssaoAtt;

    @AdaptableField(name = F_SSAO_RADIUS, tooltip = F_SSAO_RADIUS_TIP, min = 0.1, max = 50.0, prefix = "zzz6a")
    public float ssaoRadius;

    @AdaptableField(name = F_SUNPOS_SOURCE, tooltip = F_SUNPOS_SOURCE_TIP, prefix = "zzy")
    public SunPositionSource sunPosSource = DEFAULT_SUNPOS_SOURCE;

    @AdaptableField(name = F_SSAO_SAMPLES, tooltip = F_SSAO_SAMPLES_TIP, prefix = "zzz8")
    public SSAOSamples ssaoSamples = DEFAULT_SSAO_SAMPLES;

    @AdaptableField(name = F_SSAO_RADIUS_MODE, tooltip = F_SSAO_RADIUS_MODE_TIP, prefix = "zzz6")
    public SSAORadiusMode ssaoRadiusMode = DEFAULT_SSAO_RADIUS_MODE;

    private AdaptableHelper helper;

    /**
     * Sun elevation divided by 90, refreshed by setup only when the context is lighted, so it
     * keeps its last value otherwise.
     */
    private float daylightFactor;

    /**
     * Four ground corners of the shadow quad, x, y, z each, filled and returned by
     * calculateShadowPlane.
     */
    private float[] shadowPlane = new float[4 * 3];

    /**
     * Distance from the box's max corner to where the light ray through it meets the base plane,
     * plus one.
     */
    private float shadowLength;

    private final float[] ambient = new float[] { 0.8f, 0.8f, 0.8f };

    private final float[] diffuse = new float[] { 1f, 1f, 1f };

    private final float[] specular = new float[] { 1f, 1f, 1f };

    /**
     * w stays 0 so the light is a direction and the model-view multiply in setup ignores
     * translation.
     */
    private final float[] position = new float[] { 0f, 0f, 0f, 0f };

    @AdaptableField(name = F_SHADOW_QUALITY, tooltip = F_SHADOW_QUALITY_TIP, min = 0.0, max = 1.0, prefix = "zzz10")
    public ShadowQuality lightShadowQuality = DEFAULT_SHADOW_QUALITY;

    public TransparencyQuality transparencyQuality = DEFAULT_TRANSPARENCY_QUALITY;

    /**
     * Sun altitude and converted azimuth from the last calcSunposFromDate, used when sunPosSource
     * is TIME_DATE.
     */
    private double sunposFromDateLat = 0;

    private double sunposFromDateLon = 0;

    /**
     * Supplies the preference store; left null by the no-argument constructor.
     */
    private IC3DPreferencesCallback prefs;


    @AdaptableField(name = F_LAT, tooltip = F_LAT_TIP, min = 0.0, max = 90.0, prefix = "zzz0")
    public void setLat(float lat) {
        lightLatitude = lat;
    }

    @AdaptableField(name = F_LAT, prefix = "zzz0")
    public float getLat() {
        return lightLatitude;
    }

    // longitude is stored inverted and offset by 180 degrees
    @AdaptableField(name = F_LONG, tooltip = F_LONG_TIP, min = 0.0, max = 360.0, prefix = "zzz1")
    public void setLong(float lng) {
        // adjust longitude for [0,360] values input
        lightLongitude = - lng - 180;
    }

    // longitude is stored inverted and offset by 180 degrees
    @AdaptableField(name = F_LONG, prefix = "zzz1")
    public float getLong() {
        // adjust longitude for [0,360] values input
        return Math.abs( - (lightLongitude + 180));
    }

    @AdaptableField(name = F_TIME, tooltip= F_TIME_TIP, min = 0.0, max = 24.0, prefix = "zzy0")
    public void setTime(float time) {
        lightTime = time;
        // Each date input setter recomputes the derived sun angles at once so they never lag
        // behind the inputs.
        calcSunposFromDate();
    }

    @AdaptableField(name = F_TIME, flags = {Flags.Flag.TIME}, prefix = "zzy0")
    public float getTime() {
        return lightTime;
    }

    @AdaptableField(name = F_TIMEZONE,tooltip= F_TIMEZONE_TIP, prefix = "zzy1")
    public void setTimeZone(String timeZone) {
        // The text after "UTC" is parsed as a signed integer, e.g. "UTC+5" splits into "" and "+5"
        // giving 5, and "UTC-3" gives -3; a string without "UTC" leaves no second element and
        // throws.
        timeZone = I18Ncaf.ti(timeZone);
        lightTimeZone = Integer.parseInt(timeZone.split(UTC)[1]);
        calcSunposFromDate();
    }

    @AdaptableField(name = F_TIMEZONE, prefix = "zzy1")
    public String getTimeZone() {
        return timeZoneInt2String(lightTimeZone);
    }

    public static String timeZoneInt2String(int timeZone) {
        // Produces the same labels as getTimeZones, e.g. 0 gives "UTC+0" and -3 gives "UTC-3", so
        // getTimeZone output always matches an item in that list.
        return UTC + ((timeZone >= 0) ? "+" : "") + timeZone;
    }

    public int getIntTimeZone() {
        return lightTimeZone;
    }

    @AdaptableField(name = F_MONTH, tooltip = F_MONTH_TIP, prefix = "zzy2")
    public void setMonth(String month) {
        month = I18Ncaf.ti(month);
        // indexOf is zero-based, so "January" gives 1; an unknown name gives -1 + 1 = 0.
        lightMonth = Arrays.asList(months).indexOf(month) + 1;
        calcSunposFromDate();
    }

    @AdaptableField(name = F_MONTH, prefix = "zzy2")
    public String getMonth() {
        return monthInt2String(lightMonth);
    }

    public static String monthInt2String(int month) {
        // The month is clamped into 1..12 before the zero-based lookup, so a stored 0 shows as
        // January.
        return months[MathUtilities.clamp(1, months.length, month) - 1];
    }

    public int getIntMonth() {
        return lightMonth;
    }

    @AdaptableField(name = F_INT, tooltip = F_INT_TIP, min = 0.0, max = 1.0, prefix = "zzz2")
    public void setLightInt(float intensity) {
        lightInt = intensity;
    }

    @AdaptableField(name = F_INT, prefix = "zzz2")
    public float getLightInt() {
        return lightInt;
    }

    @AdaptableField(name = F_AMBIENT_INT, tooltip = F_AMBIENT_INT_TIP, min = 0.0, max = 1.0, prefix = "zzz3")
    public void setAmbientInt(float ambInt) {
        lightAmbientInt = ambInt;
    }

    @AdaptableField(name = F_AMBIENT_INT, prefix = "zzz3")
    public float getAmbientInt() {
        return lightAmbientInt;
    }

    @AdaptableField(name = F_SHADOW_ATT, tooltip = F_SHADOW_ATT_TIP, min = 0.0, max = 1.0, prefix = "zzz4")
    public void setShadowAtt(float attenuation) {
        this.lightShadowAtt = attenuation;
    }

    @AdaptableField(name = F_SHADOW_ATT, prefix = "zzz4")
    public float getShadowAtt() {
        return this.lightShadowAtt;
    }

    private void calcSunposFromDate() {
        // The calendar is pinned to the selected offset so the wall-clock time below is read in
        // that zone, e.g. "GMT+2" or "GMT-5".
        GregorianCalendar calendar = new GregorianCalendar( TimeZone.getTimeZone("GMT" + ((this.lightTimeZone>=0)?("+"+this.lightTimeZone):this.lightTimeZone)) ); //$NON-NLS-1$
        // Clearing zeroes milliseconds and other fields that set does not touch, so the result
        // does not pick up the current time.
        calendar.clear();
        // Example: 12.75 gives hours 12, minutes floor(0.75 * 60) = 45 and seconds 0.
        double hours = Math.floor(lightTime);
        double minutes = Math.floor((lightTime - hours) * 60);
        double seconds = ((lightTime - hours) * 60 - minutes) * 60;
        // Calendar months are zero-based, hence lightMonth - 1; the day is fixed at the 15th as a
        // mid-month sample, and a month of 0 becomes -1, which a lenient calendar rolls into the
        // previous December.
        calendar.set(2015, lightMonth-1, 15, (int) hours, (int) minutes, (int) seconds);

        // Uses the geographic position last passed to setup, 0,0 until then.
        double[] sunpos = SunCalc.getPosition(calendar.getTime(), this.currentLat, this.currentLon);
        // After adding 180 and then applying -x - 180, the azimuth ends up in the same stored
        // convention that setLong applies to typed values.
        sunpos[0] = sunpos[0] + 180; // azimuth "looking" from north instead of south, avoid negative azimuth values
        this.sunposFromDateLon = -sunpos[0] - 180;//Azimuth
        this.sunposFromDateLat = sunpos[1];//Altitude
    }

    IFixedListProvider getTimeZones() {
        return new AbstractFixedListProvider() {

            @Override
            public String[] getItems() {
                // 25 slots for offsets -12 through +12; index i + 12 maps -12 to slot 0.
                String[] zones = new String[25];
                for (int i = -12; i < 13; i++) {
                    zones[i + 12] = UTC +((i<0)?i:("+" + i)); //$NON-NLS-1$
                }
                return zones;
            }
        };
    }

    private final static String months[] = { "January", "February", "March", "April", "May", "June", "July", "August",
            "September", "October", "November", "December" }; //$NON-NLS-1$

    IFixedListProvider getMonths() {
        return new AbstractFixedListProvider() {

            @Override
            public String[] getItems() {
                return months;
            }
        };
    }

    public C3DLightState(IC3DPreferencesCallback prefs) {
        this.prefs = prefs;
        // Attaching fixed-list providers makes the time zone and month fields offer a choice of
        // strings that their setters can parse back.
        getFieldInfo(F_TIMEZONE).set(Flags.Flag.FIXED_LIST, getTimeZones());
        getFieldInfo(F_MONTH).set(Flags.Flag.FIXED_LIST, getMonths());
    }

    /**
     * Leaves prefs null and registers no fixed lists, so loadFromPreferences and
     * storeToPreferences need the other constructor.
     */
    C3DLightState() {
    }

    /**
     * Geographic position last seen by setup; initialized in field order before any constructor
     * body runs.
     */
    private double currentLat = 0.0;

    private double currentLon = 0.0;

    public IRenderer.IImmutableState setup(GL4 gl, C3DContext context, double currentLat, double currentLon, IRenderer.IImmutableState state,
            MatricesStack matrices) {
        // Recomputes date-based angles only when the position moved, avoiding a SunCalc call per
        // frame.
        if (this.currentLat != currentLat || this.currentLon != currentLon) {
            this.currentLat = currentLat;
            this.currentLon = currentLon;
            calcSunposFromDate();
        }
        if (context.isLighted()) {
            // Example with elevation 45 and defaults: factor 0.5, ambient 2 * 0.5 * (0.2 + 0.1) =
            // 0.3, diffuse 2 * 0.8 * (0.7 + 0.2) = 1.44.
            daylightFactor = (float) getLightLatitude() / 90.0f;
            ambient[0] = ambient[1] = ambient[2] = 2 * lightAmbientInt * (0.2f + (0.2f * daylightFactor));
            diffuse[0] = diffuse[1] = diffuse[2] = 2 * lightInt * (0.7f + 0.4f * daylightFactor);
        } else {
            // Unlit contexts take their colours from the camera instead of the sun settings.
            ambient[0] = ambient[1] = ambient[2] = context.getCamera().getAmbient();
            diffuse[0] = diffuse[1] = diffuse[2] = context.getCamera().getDiffuse();
        }

        RendererHelper.ParameterHelper ph = new RendererHelper.ParameterHelper();

        // getPosition returns the shared position array, and the multiply below transforms it in
        // place, so any later reader must call getPosition again for world-space values.
        float lp[] = getPosition(context);
        // up and east have w 0, so the model-view transform rotates them without translating.
        float up[] = new float[] { 0, 1, 0, 0 };
        float east[] = new float[] { 1, 0, 0, 0 };

        matrices.getMv().getCurrentMatrix().multiply(lp, lp);
        matrices.getMv().getCurrentMatrix().multiply(up, up);
        matrices.getMv().getCurrentMatrix().multiply(east, east);

        ph.uniform4f("lightPosition", lp[0], lp[1], lp[2], lp[3]);
        ph.uniform3f("lightAmbient", ambient[0], ambient[1], ambient[2]);
        ph.uniform3f("lightDiffuse", diffuse[0], diffuse[1], diffuse[2]);
        ph.uniform3f("lightSpecular", specular[0], specular[1], specular[2]);

        // Negating the sun position gives the direction the light travels, normalized for the
        // shader.
        ph.uniform3f("lightingMainDirection", new Vector3Df(lp).negateEq().normalize().c);
        // The main intensity is twice the diffuse colour just computed.
        ph.uniform3f("lightingMainIntensity", new float[] { 2 * diffuse[0], 2 * diffuse[1], 2 * diffuse[2] });
        ph.uniform3f("normalGround", new Vector3Df(up).normalize().c); // normalized up vector in view space
        ph.uniform3f("eastWestGround", new Vector3Df(east).normalize().c); // normalized east vector in view space

        // A fixed scale applied to the ambient colour before it is sent as the single ambient
        // coefficient uniform.
        float f = 0.5f * 0.2820948f * (float) Math.PI * 4 * (float) Math.PI;
        ph.uniform3f("lightingAmbientSH0", new float[] { f * ambient[0], f * ambient[1], f * ambient[2] });

        // The renderer folds the collected uniforms into the given immutable state and returns the
        // resulting state.
        return context.getRenderer().setUniforms(state, ph);
    }

    public double getLightLatitude() {
        // Both getters switch on sunPosSource, so the source can change without recomputing
        // anything.
        return sunPosSource == SunPositionSource.DIRECT_ANGLE_ENTRY ? lightLatitude : sunposFromDateLat;
    }

    public double getLightLongitude() {
        return sunPosSource == SunPositionSource.DIRECT_ANGLE_ENTRY ? lightLongitude : sunposFromDateLon;
    }

    private float[] getPosition(C3DContext context) {
        if (context.isLighted()) {
            // Degrees to radians; the vector is a unit direction on a sphere, e.g. elevation 90
            // gives (0,1,0) and elevation 0 with entered azimuth 90 (stored -270) gives (1,0,0).
            double sunAngleLatitude = Math.PI * getLightLatitude() / 180.0;
            double sunAngleLongitude = Math.PI * getLightLongitude() / 180.0;
            position[0] = (float) (Math.sin(sunAngleLongitude) * Math.cos(sunAngleLatitude));
            position[1] = (float) (Math.sin(sunAngleLatitude));
            position[2] = (float) (Math.cos(sunAngleLongitude) * Math.cos(sunAngleLatitude));
            position[3] = 0.0f;
        } else {
            // Unlit contexts light along the negated camera view vector, so light comes from the
            // viewer.
            Vector3Df cameraNegatedViewVector = context.getCamera().getNegatedViewVector();
            position[0] = cameraNegatedViewVector.c[0];
            position[1] = cameraNegatedViewVector.c[1];
            position[2] = cameraNegatedViewVector.c[2];
            position[3] = 0.0f;
        }
        return position;
    }

    public float getDaylightFactor() {
        return daylightFactor;
    }

    public void loadFromPreferences() {
        // Each value falls back to its DEFAULT_ constant when the store has none.
        this.sunPosSource = (SunPositionSource) PreferencesUtilities.getEnum(prefs.getStore(this), PF_3D_SUNPOS_SOURCE,
                DEFAULT_SUNPOS_SOURCE, SunPositionSource.class);
        lightTime = PreferencesUtilities.getFloat(prefs.getStore(this), PF_3D_LIGHT_TIME, DEFAULT_TIME);
        lightTimeZone = PreferencesUtilities.getInt(prefs.getStore(this), PF_3D_LIGHT_TIMEZONE, DEFAULT_TIMEZONE);
        lightMonth = PreferencesUtilities.getInt(prefs.getStore(this), PF_3D_LIGHT_MONTH, DEFAULT_MONTH);
        lightLatitude = PreferencesUtilities.getFloat(prefs.getStore(this), PF_3D_LIGHT_LAT, DEFAULT_LAT);
        // Stored and read back in the internal convention, so no setLong conversion is applied
        // here.
        lightLongitude = PreferencesUtilities.getFloat(prefs.getStore(this), PF_3D_LIGHT_LONG, DEFAULT_LONG);
        lightInt = PreferencesUtilities.getFloat(prefs.getStore(this), PF_3D_LIGHT_SUN_INT, DEFAULT_SUN_INT);
        lightAmbientInt = PreferencesUtilities.getFloat(prefs.getStore(this), PF_3D_LIGHT_AMBIENT_INT,
                DEFAULT_AMBIENT_INT);
        lightShadowAtt = PreferencesUtilities.getFloat(prefs.getStore(this), PF_3D_LIGHT_SHADOW_ATT, DEFAULT_SHADOW_ATT);
        this.lightShadowQuality = (ShadowQuality) PreferencesUtilities.getEnum(prefs.getStore(this), PF_3D_LIGHT_SHADOW_QUALITY,
                DEFAULT_SHADOW_QUALITY, ShadowQuality.class);
        this.transparencyQuality = (TransparencyQuality) PreferencesUtilities.getEnum(prefs.getStore(this), PF_3D_TRANSPARENCY_QUALITY,
                DEFAULT_TRANSPARENCY_QUALITY, TransparencyQuality.class);
        ssaoAtt = PreferencesUtilities.getFloat(prefs.getStore(this), PF_3D_SSAO_ATT, DEFAULT_SSAO_ATT);
        ssaoRadius = PreferencesUtilities.getFloat(prefs.getStore(this), PF_3D_SSAO_RADIUS, DEFAULT_SSAO_RADIUS);
        this.ssaoRadiusMode = (SSAORadiusMode) PreferencesUtilities.getEnum(prefs.getStore(this), PF_3D_SSAO_RADIUS_MODE,
                DEFAULT_SSAO_RADIUS_MODE, SSAORadiusMode.class);
        this.ssaoSamples = (SSAOSamples) PreferencesUtilities.getEnum(prefs.getStore(this), PF_3D_SSAO_SAMPLES, DEFAULT_SSAO_SAMPLES,
                SSAOSamples.class);
        // Loading bypasses the setters, so the date-based angles are recomputed explicitly
        // afterwards.
        calcSunposFromDate();
    }

    public void storeToPreferences() {
        // Writes raw fields, mirroring loadFromPreferences key for key.
        PreferencesUtilities.set(prefs.getStore(this), PF_3D_SUNPOS_SOURCE, this.sunPosSource);
        PreferencesUtilities.set(prefs.getStore(this), PF_3D_LIGHT_TIME, lightTime);
        PreferencesUtilities.set(prefs.getStore(this), PF_3D_LIGHT_TIMEZONE, this.lightTimeZone);
        PreferencesUtilities.set(prefs.getStore(this), PF_3D_LIGHT_MONTH, this.lightMonth);
        PreferencesUtilities.set(prefs.getStore(this), PF_3D_LIGHT_LAT, lightLatitude);
        PreferencesUtilities.set(prefs.getStore(this), PF_3D_LIGHT_LONG, lightLongitude);
        PreferencesUtilities.set(prefs.getStore(this), PF_3D_LIGHT_SUN_INT, lightInt);
        PreferencesUtilities.set(prefs.getStore(this), PF_3D_LIGHT_AMBIENT_INT, lightAmbientInt);
        PreferencesUtilities.set(prefs.getStore(this), PF_3D_LIGHT_SHADOW_ATT, lightShadowAtt);
        PreferencesUtilities.set(prefs.getStore(this), PF_3D_LIGHT_SHADOW_QUALITY, this.lightShadowQuality);
        PreferencesUtilities.set(prefs.getStore(this), PF_3D_TRANSPARENCY_QUALITY, this.transparencyQuality);
        PreferencesUtilities.set(prefs.getStore(this), PF_3D_SSAO_ATT, ssaoAtt);
        PreferencesUtilities.set(prefs.getStore(this), PF_3D_SSAO_RADIUS, ssaoRadius);
        PreferencesUtilities.set(prefs.getStore(this), PF_3D_SSAO_RADIUS_MODE, this.ssaoRadiusMode);
        PreferencesUtilities.set(prefs.getStore(this), PF_3D_SSAO_SAMPLES, this.ssaoSamples);
    }

    private AdaptableHelper getHelper() {
        if (helper == null) {
            // Created on first use, which is the getFieldInfo call in the public constructor.
            helper = new AdaptableHelper(this);
        }
        return helper;
    }

    @Override
    public String getLabel() {
        return getHelper().getLabel();
    }

    @Override
    public AbstractAdapter<String> getLabelAdapter() {
        return getHelper().getLabelAdapter();
    }

    @Override
    public FieldInfo getFieldInfo(String name) {
        return getHelper().getFieldInfo(name);
    }

    @Override
    public FieldInfo[] getFieldInfos() {
        return getHelper().getFieldInfos();
    }

    @Override
    public void updateAll() {
        getHelper().updateAll();
    }

    public float[] calculateShadowPlane(C3DContext context, C3DBoundingBox target) {
        // With terrain present there is no flat base plane, so no quad is produced.
        if (context.getRenderCore().hasTerrain()) {
            return null;
        }

        // ext is read as min x, y, z then max x, y, z; the clone keeps the box unchanged while the
        // x and z footprint grows by ssaoRadius on each side.
        float t[] = target.ext.clone();
        t[0] -= ssaoRadius;
        t[2] -= ssaoRadius;
        t[3] += ssaoRadius;
        t[5] += ssaoRadius;

        // Corners at base height t[1]: (minX,minZ), (minX,maxZ), (maxX,maxZ), (maxX,minZ), the
        // fallback when the light offsets nothing.
        shadowPlane[0] = t[0];
        shadowPlane[1] = t[1];
        shadowPlane[2] = t[2];
        shadowPlane[3] = t[0];
        shadowPlane[4] = t[1];
        shadowPlane[5] = t[5];
        shadowPlane[6] = t[3];
        shadowPlane[7] = t[1];
        shadowPlane[8] = t[5];
        shadowPlane[9] = t[3];
        shadowPlane[10] = t[1];
        shadowPlane[11] = t[2];

        // Recomputes the world-space direction because setup may have left view-space values in
        // the shared array.
        float[] lightPosition = getPosition(context);
        Vector3Df targetAnchor = target.getMax();
        Vector3Df lightDirection = new Vector3Df(-lightPosition[0], -lightPosition[1], -lightPosition[2]);
        // A zero dot means the light runs parallel to the base plane and never reaches it, so null
        // is returned.
        float dot = C3DContext.Y_UP.dot(lightDirection);
        if (dot == 0) {
            return null;
        }
        // Ray parameter from the max corner to the base plane. Example, taking Y_UP as (0,1,0):
        // anchor y 10, t[1] 0, direction y -0.5 gives pd = -(10 - 0) / -0.5 = 20.
        float pd = -(C3DContext.Y_UP.dot(targetAnchor) - t[1]) / dot;
        // A negative pd means the plane lies behind the ray, as when light comes from below, so
        // null is returned.
        if (pd < 0) {
            return null;
        }

        Vector3Df lightHitPoint = new Vector3Df();
        // hitPoint = anchor + direction * pd, the max corner's projection onto the base.
        lightDirection.mul(pd, lightHitPoint);
        targetAnchor.add(lightHitPoint, lightHitPoint);
        // Footprint width e and depth b let the min-side corners stretch one full box size beyond
        // the hit point.
        float e = (t[3] - t[0]);
        float b = (t[5] - t[2]);

        // Each corner takes whichever reaches further, the padded footprint or the projected
        // point, so the quad always covers the box base too.
        shadowPlane[0]  = Math.min(lightHitPoint.c[0] - e, t[0]);
        shadowPlane[2]  = Math.min(lightHitPoint.c[2] - b, t[2]);
        shadowPlane[3]  = Math.min(lightHitPoint.c[0] - e, t[0]);
        shadowPlane[5]  = Math.max(lightHitPoint.c[2], t[5]);
        shadowPlane[6]  = Math.max(lightHitPoint.c[0], t[3]);
        shadowPlane[8]  = Math.max(lightHitPoint.c[2], t[5]);
        shadowPlane[9]  = Math.max(lightHitPoint.c[0], t[3]);
        shadowPlane[11] = Math.min(lightHitPoint.c[2] - b, t[2]);

        // Get shadow length...
        shadowLength = (float) targetAnchor.distance(lightHitPoint)+1f;
        // Returns the internal array, which the next call overwrites.
        return shadowPlane;
    }

    public float[] getShadowPlane(C3DContext context) {
        // Returns whatever the last calculateShadowPlane left, all zeros if it never ran, except
        // when terrain is present.
        if (context.getRenderCore().hasTerrain()) {
            return null;
        }
        return shadowPlane;
    }

    public float getShadowLength() {
        // Value from the last calculateShadowPlane that got past its early null returns, 0 before
        // then.
        return shadowLength;
    }
}
