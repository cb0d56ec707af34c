/*
 * Model grid for the full-waveform inversion: the second constructor hands the parent
 * evenDepths(deepestDepth, spacingV) as its levels, and the inversion's shots and receivers, each
 * with an id and residual, are kept in two spatial grids beside the model.
 */
package com.BrasaLin.core.fwi;

import com.PecosCore.collections.SpatialGrid;
import com.BrasaLin.survey.tomo.vns.ModelGrid;

/**
 * The full-waveform inversion model: a model grid with evenly spaced levels. Its windows show it
 * on horizontal slices at fixed elevations, counted up from the lowest node of the grid.
 */
public class SeismicModel extends ModelGrid
{
	/** A shot or receiver of the inversion, with its residual time (ms). */
	public static class ModelNode
	{
		public int id;
		public double residual;
	}

	/**
	 * Shots and receivers are kept in separate grids, so a search by position looks at one kind
	 * only.
	 */
	public SpatialGrid<ModelNode> shotNodes = new SpatialGrid<ModelNode>();
	public SpatialGrid<ModelNode> receiverNodes = new SpatialGrid<ModelNode>();

	public SeismicModel(String name)
	{
		super(name);
	}

	public SeismicModel(double angle, double deepestDepth, double spacingH, double spacingV, boolean isFinal, boolean isMarine, double waterVelocity)
	{
		super(angle, spacingH, evenDepths(deepestDepth, spacingV), isFinal, isMarine, waterVelocity);
	}
}
