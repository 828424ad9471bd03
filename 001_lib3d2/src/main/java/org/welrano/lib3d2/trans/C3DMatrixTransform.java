/*
 * Transformation node whose 4x4 matrix is supplied from outside instead of being derived from
 * parameters. The default constructor starts from the identity; setMatrix and every element setter
 * write into the held matrix and then call resetRenderTrans, while setupMatrix does nothing, so
 * those writes are the only way this class changes the matrix. The accessors read and write single
 * fields of the held Matrix4x4f that carry the same names.
 */
package org.welrano.lib3d2.trans;

import org.welrano.lib3d2.C3DTransformationNode;
import org.welrano.math.Matrix4x4f;

public class C3DMatrixTransform extends C3DTransformationNode {
	public C3DMatrixTransform() {
		this(Matrix4x4f.identity());
	}

	public C3DMatrixTransform(Matrix4x4f matrix) {
		super("matrix4x4trans");
		setMatrix(matrix);
	}

	/**
	 * Keeps the given instance rather than a copy, so later element setters also change the
	 * caller's matrix, and writes the caller makes to it directly do not go through
	 * resetRenderTrans.
	 */
	public void setMatrix(Matrix4x4f mat) {
		transform = mat;
		resetRenderTrans();
	}

	@Override
	public void setupMatrix() {
		// the matrix is set directly via setMatrix and the element setters
	}

	/**
	 * Getters read straight from the held matrix and recompute nothing.
	 */
	public final float m00() {
		return transform.m00;
	}

	public final float m01() {
		return transform.m01;
	}

	public final float m02() {
		return transform.m02;
	}

	public final float m03() {
		return transform.m03;
	}

	public final float m10() {
		return transform.m10;
	}

	public final float m11() {
		return transform.m11;
	}

	public final float m12() {
		return transform.m12;
	}

	public final float m13() {
		return transform.m13;
	}

	public final float m20() {
		return transform.m20;
	}

	public final float m21() {
		return transform.m21;
	}

	public final float m22() {
		return transform.m22;
	}

	public final float m23() {
		return transform.m23;
	}

	public final float m30() {
		return transform.m30;
	}

	public final float m31() {
		return transform.m31;
	}

	public final float m32() {
		return transform.m32;
	}

	public final float m33() {
		return transform.m33;
	}

	/**
	 * Each setter follows its write with resetRenderTrans; any new setter needs the same pairing.
	 */
	public final void m00(float m00) {
		this.transform.m00 = m00;
		resetRenderTrans();
	}

	public final void m01(float m01) {
		this.transform.m01 = m01;
		resetRenderTrans();
	}

	public final void m02(float m02) {
		this.transform.m02 = m02;
		resetRenderTrans();
	}

	public final void m03(float m03) {
		this.transform.m03 = m03;
		resetRenderTrans();
	}

	public final void m10(float m10) {
		this.transform.m10 = m10;
		resetRenderTrans();
	}

	public final void m11(float m11) {
		this.transform.m11 = m11;
		resetRenderTrans();
	}

	public final void m12(float m12) {
		this.transform.m12 = m12;
		resetRenderTrans();
	}

	public final void m13(float m13) {
		this.transform.m13 = m13;
		resetRenderTrans();
	}

	public final void m20(float m20) {
		this.transform.m20 = m20;
		resetRenderTrans();
	}

	public final void m21(float m21) {
		this.transform.m21 = m21;
		resetRenderTrans();
	}

	public final void m22(float m22) {
		this.transform.m22 = m22;
		resetRenderTrans();
	}

	public final void m23(float m23) {
		this.transform.m23 = m23;
		resetRenderTrans();
	}

	public final void m30(float m30) {
		this.transform.m30 = m30;
		resetRenderTrans();
	}

	public final void m31(float m31) {
		this.transform.m31 = m31;
		resetRenderTrans();
	}

	public final void m32(float m32) {
		this.transform.m32 = m32;
		resetRenderTrans();
	}

	public final void m33(float m33) {
		this.transform.m33 = m33;
		resetRenderTrans();
	}

}
