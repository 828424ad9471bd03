/*
 * RGBA color whose four float components can be changed in place, set from SWT RGB, or blended
 * between two colors.
 */
package org.welrano.lib3d2;

import org.eclipse.swt.graphics.RGB;

public class C3DMutableColor extends C3DColor
{

  public C3DMutableColor(final float red, final float green, final float blue)
  {
    set(red, green, blue, 1f);
  }

  public C3DMutableColor(C3DColor col)
  {
    // Clones the source array, so later edits do not affect the source color.
    this.color = col.color.clone();
  }

  public C3DMutableColor(final RGB rgb)
  {
    set(rgb);
  }

  public void setRed(float red)
  {
    this.color[0] = red;
  }

  public void setGreen(float green)
  {
    this.color[1] = green;
  }

  public void setBlue(float blue)
  {
    this.color[2] = blue;
  }

  public void setAlpha(float alpha)
  {
    this.color[3] = alpha;
  }

  /**
   * Returns the backing array itself, so writes to it change this color.
   */
  public float[] getColor()
  {
    return this.color;
  }

  public void set(float red, float green, float blue, float alpha)
  {
    this.color[0] = red;
    this.color[1] = green;
    this.color[2] = blue;
    this.color[3] = alpha;
  }

  public void set(final RGB rgb)
  {
    // Scales the 0-255 SWT channels to 0..1 and makes the color fully opaque.
    _set(rgb.red / 255.0f, rgb.green / 255.0f, rgb.blue / 255.0f, 1.0f);
  }

  /**
   * Linear blend per channel. For example, red 0.2 to 0.6 at t = 0.25 gives 0.3; t is not limited,
   * so values outside [0, 1] extrapolate.
   */
  public void set(C3DColor a, C3DColor b, float t)
  {
    this.color[0] = a.color[0] + (b.color[0] - a.color[0]) * t;
    this.color[1] = a.color[1] + (b.color[1] - a.color[1]) * t;
    this.color[2] = a.color[2] + (b.color[2] - a.color[2]) * t;
    this.color[3] = a.color[3] + (b.color[3] - a.color[3]) * t;
  }

  /**
   * Limits each channel, alpha included, to [0, 1], for example after an extrapolating blend.
   */
  public void clamp()
  {
    this.color[0] = Math.max(Math.min(this.color[0], 1.0f), 0.0f);
    this.color[1] = Math.max(Math.min(this.color[1], 1.0f), 0.0f);
    this.color[2] = Math.max(Math.min(this.color[2], 1.0f), 0.0f);
    this.color[3] = Math.max(Math.min(this.color[3], 1.0f), 0.0f);
  }

  @Override
  public float[] getColor4f()
  {
    return this.color;
  }

}
