package com.lemon.faceu.openglfilter.gpuimage.distortion;

/**
 * One control step of a distortion, one line of the "represent" file: action type, symmetry type,
 * point id, two coefficients, radius coefficient and intensity, separated by spaces, tabs or
 * commas.
 */
public class RepresentParam {
    public int actionType;
    public int symmetriType;
    public int id;
    public float coeff1;
    public float coeff2;
    public float radiusCoeff;
    public float intensity;

    /** Returns null for a blank line or one with fewer than seven numbers. */
    public static RepresentParam parseParam(String line) {
        if (line == null) {
            return null;
        }
        // Trimming first keeps leading blanks from giving an empty first field. A blank line
        // splits to one part and yields null. Fields past the seventh are ignored.
        String[] parts = line.trim().split("[\\s,]+");
        if (parts.length < 7) {
            return null;
        }
        try {
            RepresentParam param = new RepresentParam();
            // Integer fields are parsed as floats and truncated toward zero, e.g. "2.9" gives 2
            // and "-1.7" gives -1.
            param.actionType = (int) Float.parseFloat(parts[0]);
            param.symmetriType = (int) Float.parseFloat(parts[1]);
            param.id = (int) Float.parseFloat(parts[2]);
            param.coeff1 = Float.parseFloat(parts[3]);
            param.coeff2 = Float.parseFloat(parts[4]);
            param.radiusCoeff = Float.parseFloat(parts[5]);
            param.intensity = Float.parseFloat(parts[6]);
            return param;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
