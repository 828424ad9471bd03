package org.welrano.lib3d2;

/**
 * A model which supports alignment to a heightmap sampler.
 */
public interface IHeightmapAlignable {

  /**
   * Aligns the model using the supplied align function.
   * 
   * @param aligner
   *        the aligner.
   * @param function
   *        the align function.
   * @param rescaleFraction
   *        the rescale fraction.
   * @param offset
   *        the offset.
   * @param vertices
   *        vertices.
   */
  public void alignTo(IC3DSampler aligner, EAlignFunction function, float rescaleFraction, float[] offset, int vertices);

  /** Enum type for possible alignment functions. */
  public enum EAlignFunction {
    /**
     * Each constant carries a display label, and toString returns that label instead of the
     * constant name.
     */
    PROJECT_ALL("Project All"), PROJECT_BELOW("Project Below"), PROJECT_TO_OBJ_AVG("Project to Object Average"), TRANSLATE_TO_AVG(
        "Translate to Average"), TRANSLATE_TO_MAX("Translate to Maximum"), TRANSLATE_TO_MIN("Translate to Minimum");

    /**
     * Set only by the constructor; a null label would make toString return null.
     */
    String label;

    EAlignFunction(final String _label) {
      label = _label;
    }

    @Override
    public String toString() {
      return label;
    }
  }
}
