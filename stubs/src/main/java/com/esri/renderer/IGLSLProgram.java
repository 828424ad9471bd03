/*
 * Stand-in for the renderer library com.esri.renderer, which is not available here. Only the
 * members the project calls are present.
 */
package com.esri.renderer;

/**
 * A linked GLSL program as the renderer sees it. The project's programs implement it; the
 * stand-in only holds them in states and never runs them.
 */
public interface IGLSLProgram {
}
