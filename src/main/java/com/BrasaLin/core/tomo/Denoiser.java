package com.BrasaLin.core.tomo;

import com.BrasaLin.survey.tomo.TomoModel;

public class Denoiser {
	
	// data volume
	protected int sizeX = 0;
	protected int sizeY = 0;
	protected int sizeZ = 0;
	
	// data arrays
	protected float[][][] prior; // prior estimate
	protected float[][][] weight; // estimate weight 
	protected float[][][] smoothed; // estimate based on the data (corrected by the prior)
	protected float[][][] observed; // observation
	
	// depth limits per column
	protected float[][] maxDepth;
	protected float[][] activeDepth;

	//gain abstraction bloco
	protected float[][][] localMean;
	protected float[][][] localWeight;

	// backups de localMean e de localWeight 
	// usados para modificar esses dados sem afetar as computacoes
	
	protected float[][][] meanBackup;
	protected float[][][] weightBackup;

	// block size
	protected int blockSize;
	// number of blocks
	protected int blocksX, blocksY;
		
	// estados relativos ao noise
	protected boolean[][][] isEmpty; // true where a block has no samples within the active depth
	
	/**
	 * Blocks with weight at or above this value count as reliable when levels are propagated.
	 */
	protected float threshold = 10.0f; 	// reliability threshold
	// totals for weight and values
	protected float averageWeight = 1.0f;
	protected float averageValue = 9.0f;

	// maximum number of iterations and current iteration level
	protected int maxIterations = 1;
	/**
	 * propagateLevels uses iteration 1 to choose the stronger decay.
	 */
	protected int iteration = 1;

	// spatial and intensity kernels
	protected float[] spatialKernel, rangeKernel;
	
	// stores relevant data from the model and allocates block arrays
	public void init(TomoModel model, int size, int maxIter) {
		try {

			// initialize window size and maxIterations
			maxIterations = maxIter;
			// Blocks are never smaller than 3 pixels.
			blockSize = Math.max(3, size);

			// fetch volume size
			sizeX = model.getInlineCount();
			sizeY = model.getCrosslineCount();
			sizeZ = model.getDepthCount();
			
			// fetch maximum and active depth
			maxDepth = model.getMaxDepth();
			activeDepth = model.getDepthLimits();

			// fetch data arrays			
			prior = model.getOutputData();
			weight = model.getWeightData();
			smoothed = model.getSmoothed();
			observed = model.getInputData();
			
			// number of blocks
			blocksX = 1 + sizeX / blockSize;
			blocksY = 1 + sizeY / blockSize;
			
			// block abstraction
			localMean = new float[blocksX][blocksY][sizeZ];
			localWeight = new float[blocksX][blocksY][sizeZ];
			
			// backup for data being processed
			meanBackup = new float[blocksX][blocksY][sizeZ];
			weightBackup = new float[blocksX][blocksY][sizeZ];
			
			// emptyness
			isEmpty = new boolean[blocksX][blocksY][sizeZ];

			// spatial and range kernels
			int k_size = Math.max(blocksX + 1, blocksY + 1);
			// The length covers the largest block distance, blocksX - 1 or blocksY - 1, so
			// spatialKernel[abs(si - i)] stays in range once windows are clipped to the grid.
			// Values run 1, 0.333, 0.2, ...
			spatialKernel = new float[k_size];
			rangeKernel = new float[sizeZ];
			for (int i = 0; i < sizeZ; i++) {
				// Range weights fall faster than spatial ones: 1, 0.091, 0.048, ...
				rangeKernel[i] = 0.1f / (0.1f + i);
			}
			for (int i = 0; i < k_size; i++) {
				spatialKernel[i] = 0.5f / (0.5f + i);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// perform denoising iterations
	public void iterate(int spatialLength, int depthLength, float beta, int iter) {
		try {		
			System.out.println("iter " + iter + " of " + maxIterations);
			// store current iteration
			iteration = iter;
			
			// compute weighted gain abstraction
			computeBlockStats();
		
			// propagate levels to empty spaces
			propagateLevels();
			// smooth levels
			smoothMeans(spatialLength, depthLength);
			
			// compute average value
			double total = 0;
			for (int i = 0; i < sizeX; i++) {
				for (int j = 0; j < sizeY; j++) {
					for (int k = 0; k < sizeZ; k++) {
						total += observed[i][j][k];
					}
				}
			}
			averageValue = (float) (total / (sizeX * sizeY * sizeZ));
			
			// calculate data equalization factor
			float dataFactor = averageValue / averageWeight;

			// update gain based on updated gain and data
			int num_bad = 0;
			// dataFactor scales block weights to the mean observed value before they are blended
			// with per-pixel observations.
			for (int i = 0; i < sizeX; i++) {
				for (int j = 0; j < sizeY; j++) {
					for (int k = 0; k < sizeZ; k++) {
						// Depth levels past a column's active depth are skipped, so their smoothed
						// and weight values keep what they held before.
						if (k > activeDepth[i][j]) {
							continue;
						}

						// get block coordinates
						int bI = i / blockSize;
						int bJ = j / blockSize;
						
						// weighted average							
						double w1 = dataFactor * localWeight[bI][bJ][k];
						double v1 = localMean[bI][bJ][k];						
						
						double w2 = observed[i][j][k];
						double v2 = prior[i][j][k];
						
						// beta sets the blend. At 1 the result is the block mean, at 0 it is the
						// prior, weighted by the observation. If both weights are zero the
						// division gives NaN, which is counted below.
						double nW1 = beta * w1;						
						double nW2 = (1.0f - beta) * w2;
						double nV = (nW1 * v1  + nW2 * v2);
						
						nV /= (nW1 + nW2);

						// count bad values
						if (Math.abs(nV) < 0.00001f) {
							num_bad++;
						}
						if (Double.isNaN(nV) || Double.isInfinite(nV)) {
							num_bad++;
						}
						
						// save updated value
						smoothed[i][j][k] = (float) nV;						
						weight[i][j][k] = (float) (nW1 + nW2);
					}
				}
			}

			// update gain based only on smoothed gain
			for (int i = 0; i < sizeX; i++) {
				for (int j = 0; j < sizeY; j++) {
					for (int k = 0; k < sizeZ; k++) {
						if (k > activeDepth[i][j]) {
							continue;
						}

						double total_w = 1e-20;
						double total_wv = 0;

						// define variable limits
						int min_s = Math.max(i - spatialLength, 0);
						int max_s = Math.min(i + spatialLength, sizeX - 1);
						int min_s2 = Math.max(j - spatialLength, 0);
						int max_s2 = Math.min(j + spatialLength, sizeY - 1);
						// The depth window has zero width, so only the same level is averaged and
						// the depth kernel term is always 1.
						int min_r = Math.max(k - 0, 0);
						int max_r = Math.min(k + 0, sizeZ - 1);

						for (int si = min_s; si <= max_s; si++) {
							// This is the same falloff as spatialKernel but computed directly,
							// because this window is in pixels and can be longer than the kernel
							// array.
							float float_i = 0.5f / (0.5f + Math.abs(si - i));
							for (int sj = min_s2; sj <= max_s2; sj++) {
								float float_j = 0.5f / (0.5f + Math.abs(sj - j));

								for (int rk = min_r; rk <= max_r; rk++) {
									if (rk > activeDepth[si][sj]) {
										continue;
									}

									// kernel value
									float kv = float_i * float_j * (0.5f / (0.5f + Math.abs(rk - k)));
									// gain 												
									double wd = kv * weight[si][sj][rk];
									total_wv += (wd * smoothed[si][sj][rk]);
									total_w += wd;

								}
							}
						}

						// The prior is replaced only when the neighbour weight is large enough.
						// Otherwise the previous prior is kept.
						if (total_w > 1) {
							prior[i][j][k] = (float) (total_wv / total_w);													
						}

						// consistency check
						if (Math.abs(prior[i][j][k]) < 1e-5f) {
							num_bad++;
						}
						if (Float.isNaN(prior[i][j][k]) || Float.isInfinite(prior[i][j][k])) {
							num_bad++;
						}
					}
				}
			}

	
		} catch (Exception ex) {
			ex.printStackTrace();
		}//fim do try-catch
	}
	
	// smooth gain arrays
	public void smoothMeans(int spatialLength, int depthLength) {
		try {						
			// compute denoised gain
			for (int k = 0; k < sizeZ; k++) {					
				for (int i = 0; i < blocksX; i++) {
					for (int j = 0; j < blocksY; j++) {
						if (isEmpty[i][j][k]) {
							continue;
						}
						
						// gain block neighborhood
						int min_s = Math.max(i - spatialLength, 0);
						int max_s = Math.min(i + spatialLength, blocksX - 1);
						int min_s2 = Math.max(j - spatialLength, 0);
						int max_s2 = Math.min(j + spatialLength, blocksY - 1);
						int min_r = Math.max(k - depthLength, 0);
						int max_r = Math.min(k + depthLength, sizeZ - 1);
						
						double total_w = 1e-20;
						double total_wv = 0;
						
						for (int si = min_s; si <= max_s; si++) {
							float float_i = spatialKernel[Math.abs(si - i)];
							
							for (int sj = min_s2; sj <= max_s2; sj++) {
								float float_j = spatialKernel[Math.abs(sj - j)];
								
								for (int rk = min_r; rk <= max_r; rk++) {
									float float_k = rangeKernel[Math.abs(rk - k)];
																		
									// continue loop
									if (isEmpty[si][sj][rk]) {
										continue;
									}
																										
									// kernel value
									float kv = float_i * float_j * float_k;
									
									// weighted average																											
									double wd = kv * localWeight[si][sj][rk];
									total_wv += (wd * localMean[si][sj][rk]);										
									total_w += wd;
								}
							}
						}
						
						// update gain
						meanBackup[i][j][k] = (float) (total_wv / total_w);
					}
				}															
			}
			
			// update gain
			double total_w = 0;
			for (int k = 0; k < sizeZ; k++) {					
				for (int i = 0; i < blocksX; i++) {
					for (int j = 0; j < blocksY; j++) {
						if (isEmpty[i][j][k]) {
							continue;							
						}												
						localMean[i][j][k] = meanBackup[i][j][k];
					
						// update total weight
						total_w += localWeight[i][j][k];
					}
				}
			}
			
			// update average gain
			averageWeight = (float) (total_w / (sizeZ * blocksX * blocksY));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// propagate levels to empty spaces
	protected void propagateLevels() {
		try {			
			// fetch first level with data
			int startK = findFirstLevel();

			// update gain with non-empty levels slowly
			boolean update = true;
			int spLength = 25;			
			int depthLen = 0;
			
			int halfBlocks = Math.min(blocksX, blocksY) / 3;
			// Repeats until a whole pass fills every non-empty block below threshold, or until a
			// pass that searches the whole grid fills nothing more. Each pass
			// widens the search by 42 blocks and one depth level, starting from 25 blocks and
			// depth 0.
			while (update) {					
				// update flag
				update = false;
				boolean filled = false;
				
				// backup internal pixels								
				backupEstimates();
																
				// propagate levels to unreliable blocks
				for (int k = startK; k < sizeZ; k++) {
					for (int i = 0; i < blocksX; i++) {
						for (int j = 0; j < blocksY; j++) {
							
							// continue loop
							if (isEmpty[i][j][k] || weightBackup[i][j][k] >= threshold) {
								continue;
							}
																				
							// check if the sample is unreliable
							if (!refinePixel(i, j, k, spLength, depthLen)) {
								update = true;							
							} else {
								filled = true;
							}
						}		
					}
				}
							
				// stop when the search already covers the whole grid and nothing was filled
				if (!filled && spLength >= Math.max(blocksX, blocksY) && depthLen >= sizeZ) {
					update = false;
				}

				// increase regularization
				spLength += 42;				
				depthLen++;
			}														
						
			// backup internal pixels
			backupEstimates();
			
			// fill the levels above the first level with decaying values
			for (int j = 0; j < blocksY; j++) {
				for (int i = 0; i < blocksX; i++) {
						
					double v = meanBackup[i][j][startK];
					float lf = .995f;
					// The first iteration uses a stronger decay.
					if(this.iteration == 1)
						lf = .98f;

					int over = 0;
					// Levels above the first reliable one copy its value with a decay for four
					// levels, then hold it. Starting from 100 on iteration 1 this gives 98, 96.04,
					// 94.12, 92.24, then 92.24 for every level above. Their weight is set above
					// threshold so later steps treat them as reliable.
					for (int k = startK - 1; k >= 0; k--, over++) {	
						
						// stop decaying after four levels
						if (over >= 4) {
							lf = 1.0f;
						}
						
						// apply decay factor
						v *= lf;
						localMean[i][j][k] = (float) v;					
						localWeight[i][j][k] = 1.01f * threshold;										
					}																	
				}													
			}												
						
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	// fill an unreliable block from its reliable neighbors
	protected boolean refinePixel(int bX, int bY, int bZ, int spLen, int depLen) {
		try {
			// continue loop
			if (isEmpty[bX][bY][bZ] || weightBackup[bX][bY][bZ] >= threshold) {
				return true;
			}
										
			// accumulators
			double total_w = 1e-10;
			double total_wv = 0;
			
			// define variable limits
			int min_s = Math.max(bX - spLen, 0);
			int max_s = Math.min(bX + spLen, blocksX - 1);
			int min_s2 = Math.max(bY - spLen, 0);
			int max_s2 = Math.min(bY + spLen, blocksY - 1);
			int min_r = Math.max(bZ - depLen, 0);
			int max_r = Math.min(bZ + depLen, sizeZ - 1);
			
			for (int si = min_s; si <= max_s; si++) {
				float float_i = spatialKernel[Math.abs(si - bX)];
				
				for (int sj = min_s2; sj <= max_s2; sj++) {
					float float_j = spatialKernel[Math.abs(sj - bY)];
					
					for (int rk = min_r; rk <= max_r; rk++) {
						float float_k = rangeKernel[Math.abs(rk - bZ)];
													
						// continue loop
						if (isEmpty[si][sj][rk] || weightBackup[si][sj][rk] < threshold) {
							continue;
						}
																							
						// weighted average
						double wd = float_i * float_j * float_k * weightBackup[si][sj][rk];
						total_wv += (wd * meanBackup[si][sj][rk]);											
						total_w += wd;
					}
				}
			}
			
			// not enough reliable neighbors
			if (total_w <= threshold) {
				return false;
			}								
			
			// assign new value to pixel
			localMean[bX][bY][bZ] = (float) (total_wv / total_w);									
			// set as reliable
			localWeight[bX][bY][bZ] = 1.01f * threshold;								
			
			return true;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}
	
	
	// scan neighbors for gain update
	protected void scanNeighbors() {
		try {						
			// backup internal pixels
			backupEstimates();
															
			// propagate levels
			for (int i = 0; i < blocksX; i++) {
				for (int j = 0; j < blocksY; j++) {
					for (int k = 0; k < sizeZ; k++) {
						
						// continue loop
						if (isEmpty[i][j][k] || weightBackup[i][j][k] >= threshold) {
							continue;
						}
													
						// accumulators
						float total_w = 1e-10f;
						float total_wv = 0;
						
						// define variable limits
						int spLength = 2;						
						
						int min_s = Math.max(i - spLength, 0);
						int max_s = Math.min(i + spLength, blocksX - 1);
						int min_s2 = Math.max(j - spLength, 0);
						int max_s2 = Math.min(j + spLength, blocksY - 1);
												
						for (int si = min_s; si <= max_s; si++) {
							float float_i = 0.5f / (0.5f + Math.abs(si - i));
							for (int sj = min_s2; sj <= max_s2; sj++) {
								float float_j = 0.5f / (0.5f + Math.abs(sj - j));
								
								for (int rk = 0; rk < sizeZ; rk++) {
																												
									// continue loop
									if (isEmpty[si][sj][rk] || weightBackup[si][sj][rk] <= threshold) {
										continue;
									}
									
									float float_k = 0.5f / (0.5f + Math.abs(rk - k));
								}
							}
						}
					}
				}
			}
						
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// find first image plane with known intensities
	protected int findFirstLevel() {
		try {
			int result = sizeZ;
			
			for (int i = 0; i < blocksX; i++) {
				for (int j = 0; j < blocksY; j++) {
					for (int k = 0; k < sizeZ; k++) {
						
						if (localWeight[i][j][k] > threshold) {
							result = Math.min(result, k);
							// Forces the depth loop to end, so only the shallowest reliable level
							// of each block column counts. Returns sizeZ when no block weight
							// exceeds threshold.
							k = 10000;
							
							// return level 0 as the current level
							if (result == 0) {
								return 0;
							}
						}						
					}
				}
			}
			
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return 0;
	}
				
	// backup important info
	protected void backupEstimates() {
		try {
			for (int i = 0; i < blocksX; i++) {
				for (int j = 0; j < blocksY; j++) {
					for (int k = 0; k < sizeZ; k++) {
						meanBackup[i][j][k] = localMean[i][j][k];
						weightBackup[i][j][k] = localWeight[i][j][k];
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
		
	// largest weight
	protected double maxWeight = 0;
	
	// computes equivalent pixel values for blocks
	protected void computeBlockStats() {
		try {
			// range neighborhood
			int rangeLength = 0;
			
			// compute equivalent pixel value for each block
			maxWeight = 0;
			for (int bI = 0; bI < blocksX; bI++) {
				for (int bJ = 0; bJ < blocksY; bJ++) {
					for (int bK = 0; bK < sizeZ; bK++) {	
						
						// weighted sums
						double total1 = 0;
						double total2 = 1.0e-20;
						
						// get pixels and depths at the block
						int count = 0;
						
						// initialize values		
						localMean[bI][bJ][bK] = 0;
						localWeight[bI][bJ][bK] = 1e-20f; // numero muito pequeno 1/10^20
										
						int from_i = bI * blockSize;
						int to_i = Math.min(from_i + blockSize - 1, sizeX - 1);
						
						int from_j = bJ * blockSize;
						int to_j = Math.min(from_j + blockSize - 1, sizeY - 1);
						
						// determine limits
						int min_s = from_i;
						int max_s = to_i;
						int min_s2 = from_j;
						int max_s2 = to_j;
						// rangeLength 0 limits each block to its own depth, so the depth factor
						// below is always 1.
						int min_r = Math.max(bK - rangeLength, 0);
						int max_r = Math.min(bK + rangeLength, sizeZ - 1);						
						
						for (int i = min_s; i <= max_s; i++) {
							for (int j = min_s2; j <= max_s2; j++) {
								for (int k = min_r; k <= max_r; k++) {
									if (k > activeDepth[i][j]) {
										continue;
									}
									
									// increment counters
									count++;
									
									// observation weighted by depth distance
									double val_3d = observed[i][j][k] * 0.5 / (0.5f + Math.abs(k - bK));
									
									// apply parameters								
									total1 += (prior[i][j][k] * val_3d); // prev g										
									total2 += val_3d; // observado								
								}
							}
						}	
						
						// determine if block if empty - update flags
						isEmpty[bI][bJ][bK] = (count == 0);
						
						// set average value
						localMean[bI][bJ][bK] = (float) (total1 / total2);
						localWeight[bI][bJ][bK] = (float) total2;
						
						// update maximum weight
						maxWeight = Math.max(maxWeight, total2);
					}
				}
			}
								
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
