/*
 * Serializes a TomoModel into one little-endian binary file in this order: magic and version, the
 * two header counts, an integer header of grid sizes and section counts, and a double header of
 * origin, spacing and angle. Four nx*ny*nz float volumes and three nx*ny float surfaces follow.
 * writeModelFile allocates one buffer sized for a full volume and hands it to the helpers. Each
 * helper fills the buffer from byte 0 and writes that prefix, so a section must be written before
 * the buffer is refilled. The helpers print and swallow their own exceptions, so later sections
 * are still written after one fails.
 */
package com.BrasaLin.core.tomo;

import com.BrasaLin.survey.tomo.TomoModel;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RefractionModelWriter
{
	/**
	 * Each ordinal is a slot in the integer header, written at byte 4*ordinal; gdi_Total's ordinal
	 * 5 also serves as the slot count.
	 */
	protected enum IntHeader { gdi_NodeCountX, gdi_NodeCountY, gdi_NodeCountZ, gdi_VolumeCount, gdi_MembraneCount, gdi_Total}
	/**
	 * Same scheme for the double header at byte 8*ordinal; gdd_Total's ordinal 7 gives 7 slots, or
	 * 56 bytes.
	 */
	protected enum DoubleHeader { gdd_OriginX, gdd_OriginY, gdd_OriginZ, gdd_NodeSpacingX, gdd_NodeSpacingY, gdd_NodeSpacingZ, gdd_Angle, gdd_Total }

	// writes the volume value of every node
	protected static void writeFloatVolume (RandomAccessFile fb, float [][][] volume, ByteBuffer mVoidBuffer, int nx, int ny, int nz)
	{
		try {
			int byteOffset = 0;
			// x varies fastest, then y, then z: with nx=ny=2, [1][0][0] lands at byte 4, [0][1][0]
			// at 8 and [0][0][1] at 16, and byteOffset ends at the full buffer capacity.
			for(int k = 0; k < nz; k++) {
				for(int j = 0; j < ny; j++) {
					for(int i = 0; i < nx; i++) {
						// The array is indexed [x][y][z], like the surfaces.
						mVoidBuffer.putFloat(byteOffset, volume[i][j][k]);
						byteOffset += 4;
					}
				}
			}
			fb.write(mVoidBuffer.array(), 0, byteOffset);

		} catch (Exception e) { e.printStackTrace(); }
	}
	
	// writes the linear node index of every node, not the volume values
	protected static void writeDoubleVolume (RandomAccessFile fb, double [][][] volume, ByteBuffer mVoidBuffer, int nx, int ny, int nz)
	{
		try {
			int byteOffset = 0;
			for(int k = 0; k < nz; k++) {
				for(int j = 0; j < ny; j++) {
					for(int i = 0; i < nx; i++) {
						mVoidBuffer.putFloat(byteOffset, i+nx*j+nx*ny*k);
						byteOffset += 4;
					}
				}
			}
			fb.write(mVoidBuffer.array(), 0, byteOffset);

		} catch (Exception e) { e.printStackTrace(); }
	}
	
	protected static void writeFloatSurface (RandomAccessFile fb, float [][] surface, ByteBuffer mVoidBuffer, int nx, int ny)
	{
		try {
			int byteOffset = 0;
			for(int j = 0; j < ny; j++) {
				for(int i = 0; i < nx; i++) {
					mVoidBuffer.putFloat(byteOffset, surface[i][j]);
					byteOffset += 4;
				}
			}
			fb.write(mVoidBuffer.array(), 0, byteOffset);

		} catch (Exception e) { e.printStackTrace(); }
	}
	
	
	public static void writeModelFile(TomoModel tm, String fileName) throws Exception
	{
		try {
			RandomAccessFile fbModel = new RandomAccessFile(fileName, "rw");
			int nx = tm.getInlineCount();
			int ny = tm.getCrosslineCount();
			int nz = tm.getDepthCount();
			// Multiplied in long so the product cannot wrap; at the limit the buffer needs
			// 2,000,000,000 bytes, still below Integer.MAX_VALUE, so the int cast below stays
			// positive.
			long nodeCount = (long)nx * ny * nz;
			if (nodeCount > 500000000L)
				throw new Exception("Limit 500,000,000 nodes");
			ByteBuffer mVoidBuffer = ByteBuffer.allocate((int)(4L * nodeCount));
			mVoidBuffer.order(ByteOrder.LITTLE_ENDIAN);

			final int MAGIC_INT = 2003004;
			final int CURRENT_VERSION = 1000;
			mVoidBuffer.putInt(0, MAGIC_INT); // magic number for format check
			mVoidBuffer.putInt(4, CURRENT_VERSION);
			fbModel.write(mVoidBuffer.array(), 0, 8);

			if (CURRENT_VERSION == 1000) {
				// Tells a reader that 5 header ints and 7 header doubles follow.
				mVoidBuffer.putInt(0, IntHeader.gdi_Total.ordinal());
				mVoidBuffer.putInt(4, DoubleHeader.gdd_Total.ordinal());
				fbModel.write(mVoidBuffer.array(), 0, 8);

				// Must match the four volume writes and three surface writes below.
				int nVolumes = 4;
				int nMembranes = 3;
				mVoidBuffer.putInt(4 * IntHeader.gdi_NodeCountX.ordinal(), nx);
				mVoidBuffer.putInt(4 * IntHeader.gdi_NodeCountY.ordinal(), ny);
				mVoidBuffer.putInt(4 * IntHeader.gdi_NodeCountZ.ordinal(), nz);
				mVoidBuffer.putInt(4 * IntHeader.gdi_VolumeCount.ordinal(), nVolumes);
				mVoidBuffer.putInt(4 * IntHeader.gdi_MembraneCount.ordinal(), nMembranes);
				fbModel.write(mVoidBuffer.array(), 0, 4 * IntHeader.gdi_Total.ordinal());

				// Write the doubles
				mVoidBuffer.putDouble(8 * DoubleHeader.gdd_OriginX.ordinal(), tm.getOutline().xs[0]);
				mVoidBuffer.putDouble(8 * DoubleHeader.gdd_OriginY.ordinal(), tm.getOutline().ys[0]);
				mVoidBuffer.putDouble(8 * DoubleHeader.gdd_OriginZ.ordinal(), tm.getDepths()[0]);
				mVoidBuffer.putDouble(8 * DoubleHeader.gdd_NodeSpacingX.ordinal(), tm.getCellSize());
				mVoidBuffer.putDouble(8 * DoubleHeader.gdd_NodeSpacingY.ordinal(), tm.getCellSize());
				mVoidBuffer.putDouble(8 * DoubleHeader.gdd_NodeSpacingZ.ordinal(), tm.getVerticalSpacing());
				mVoidBuffer.putDouble(8 * DoubleHeader.gdd_Angle.ordinal(), tm.getAngle());
				fbModel.write(mVoidBuffer.array(), 0, 8 * DoubleHeader.gdd_Total.ordinal());

				// write the float arrays
				writeFloatVolume(fbModel, tm.getVelocityCube(), mVoidBuffer, nx, ny, nz);
				writeFloatVolume(fbModel, tm.getModelData(), mVoidBuffer, nx, ny, nz);
				writeFloatVolume(fbModel, tm.getInputData(), mVoidBuffer, nx, ny, nz);
				writeFloatVolume(fbModel, tm.getWeightData(), mVoidBuffer, nx, ny, nz);

				writeFloatSurface(fbModel, tm.getMaxDepth(), mVoidBuffer, nx, ny);
				writeFloatSurface(fbModel, tm.getGridValues(), mVoidBuffer, nx, ny);

				writeFloatSurface(fbModel, tm.getDepthLimits(), mVoidBuffer, nx, ny);
			}
			fbModel.close();
			fbModel = null;
			System.gc();
		} catch (Exception e) { 
			e.printStackTrace();
			throw e;
		}
	}

}
