/*
 * Builds and runs the delay-time refraction processing chains, and applies follow-up edits to the
 * shot and receiver tables. runVelocityAnalysis and runGridAnalysis gather options from a dialog
 * or from defaults, clear the project's action sequence, append velocity, delay-time, anisotropy
 * and geometry-error actions in a fixed order, and then run them. performFollowUp sends one user
 * edit through applyModification, then keeps the layers consistent with the clamp and enforce
 * helpers and recomputes elevations, the weathering velocity or thicknesses. Every table helper
 * first calls loadData to fill the shared column-index arrays, passes each row through the shared
 * LayerModel solver, and saves changed columns to the geometry database. Those index fields and
 * the solver belong to the single instance, so the helpers run one after another, and each one
 * reloads the indices for the table it receives.
 */
package com.BrasaLin.refraction;

import com.PecosCore.Data.DataType;
import com.PecosCore.util.AppContext;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_DelayTimeAnisotropy_Grid;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_DelayTimeUpdate;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_GeometryError;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_GridVelocity;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_PointVelocity;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_SimpleVelocityAnalysis;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_VelocityGradient;

import java.util.Hashtable;

import javax.swing.JOptionPane;

// Velocity analysis
public class DelayTimeAnalyzer {

    // Column indices
    protected int[] elevations = new int[20];
    /**
     * Column indices filled by loadData, indexed by layer, with 0 for the surface or weathering
     * layer.
     */
    protected int[] thicknessColumns = new int[20];
    /**
     * Delay-time column index for each refractor, filled by loadData. Slot 0 is set to -9999
     * because the weathering layer has no delay column, so every loop that reads delays starts at
     * refractor 1 or later.
     */
    protected int[] delayTimeColumns = new int[20];
    /**
     * Velocity column index per layer, filled by loadData: slot 0 is the weathering velocity and
     * slot i is refractor i. The arrays have 20 slots, so loadData can only index branch counts up
     * to 19; a higher count throws an index exception, which loadData logs.
     */
    protected int[] columns = new int[20];
    /**
     * Easting and northing column indices. loadData looks them up in a separate try block, so they
     * are still set if the per-layer lookups fail.
     */
    protected int eastingColumn, northingColumn;
    /**
     * Index of the WaterDepth column, or -9999 when the table has none; the elevation helpers
     * check for a non-negative index before subtracting water depth.
     */
    protected int waterDepthColumn;

    // Geometry solver
    protected LayerModel solver = new com.BrasaLin.refraction.LayerModel();

    // Singleton
    protected static DelayTimeAnalyzer instance = null;
    /**
     * Returns the shared analyzer and creates it on the first call, so every caller shares its
     * column-index arrays, dialogs and solver. It returns null only if construction throws, after
     * logging the error.
     */
    public static DelayTimeAnalyzer getInstance() {
        try {
            if ( instance == null ) { instance = new DelayTimeAnalyzer(); }
            return instance;
        } catch ( Exception e ) { com.PecosCore.util.ErrorLogger.log( e );  return null; }
    }

    // Constructor
    protected DelayTimeAnalyzer() { }

    // Parameter dialog
    protected com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeOptionsDialog parameterDialog;

    // Grid method dialog
    protected com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeOptionsDialog2 gridDialog = null;

    // Run velocity & elevation analysis
    public void runVelocityAnalysis() {

        // Gathers options, refuses runs that would change nothing or that have no branches, then
        // rebuilds the project's action list and runs it. Example: two branches, velocities and
        // both delay sets updated, anisotropy off and geometry error on. The list then holds two
        // simple velocity analyses, two rounds of delay update plus point velocity plus gradient,
        // one final delay update and one geometry error action, ten actions in all. Any exception
        // is logged and ends the run without being rethrown.
        try {

            // Get project
            com.BrasaLin.survey.RefractionProject project = com.BrasaLin.survey.RefractionProject.getInstance();
            // The branch count is read before any dialog is shown. It sets how many per-branch
            // actions are built, and it is checked only after all options have been gathered.
            int refractorCount = com.BrasaLin.survey.RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();

            // Defaults
            boolean geometryError = true;

            // When advanced options are shown, the dialog replaces each of these defaults;
            // otherwise they are used as written.
            boolean anisotropy = false;
            double anisotropicMax = 0.0;
            double gridWidth = 1000.0;
            boolean dcBias = true;
            boolean inverseSquare = false;
            boolean binning = false;
            double binningSize = 100.0;
            double smoothingRadius = 1000.0;
            boolean initialUserError = false;
            double initialError = 200.0;
            boolean updateReceiverDelays = true;
            boolean updateShotDelays = true;

            // Default velocity update
            boolean updateVelocities = true;

            // Velocity limits per branch
            Hashtable clipVelocity = new Hashtable();
            Hashtable minVelocity = new Hashtable();
            Hashtable maxVelocity = new Hashtable();

            // Only keys 1 to 9 are filled, each with clipping off and limits of 11 and 111111; a
            // branch above 9 finds no entry in these maps.
            for ( int i = 1; i < 10; i++ ) { clipVelocity.put( i, false ); minVelocity.put( i, 11.0 ); maxVelocity.put( i, 111111.0 ); }

            boolean useScaling = false;
            double scaleFactor = 2.0;
            // This overwrites the initial grid width in every case. The anisotropy grid size is
            // therefore 1000 on a large-scale project and 400 otherwise, unless the dialog
            // supplies its own value.
            if ( project.isLargeScale() ) { gridWidth = 1000.0; } else { gridWidth = 400.0; }

            // Maximum velocity variation
            float variation = 30.0f;

            // Show parameter dialog if applicable
            if ( AppContext.showAdvancedOptions ) {

                // The options dialog is created on the first advanced run and the same object is
                // reused on later runs.
                if ( parameterDialog == null ) { parameterDialog = new com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeOptionsDialog( true, true, true ); }
                parameterDialog.showDialog();
                // Cancelling the dialog ends the run before the grid tables are refreshed or the
                // action list is touched.
                if ( !parameterDialog.confirmed ) { return; }

                // Store parameters
                geometryError = parameterDialog.isGeometryErrorAnalysis();
                // The dialog's maps replace the default 1-to-9 maps entirely, so the per-branch
                // lookups below depend on the keys the dialog provides.
                clipVelocity = parameterDialog.getRefractorEnabledMap();
                minVelocity = parameterDialog.getRefractorMinVelocities();
                maxVelocity = parameterDialog.getRefractorMaxVelocities();

                // Velocity compression drives both the scaling on each simple analysis and the
                // weighting on the point velocity actions, with the same factor.
                useScaling = parameterDialog.isVelocityCompressionEnabled();
                scaleFactor = parameterDialog.getCompressionScalar();
                updateShotDelays = parameterDialog.isUpdateShotDelays();
                updateReceiverDelays = parameterDialog.isUpdateReceiverDelays();
                updateVelocities = parameterDialog.isRefractorVelocitiesEnabled();

                // The error-corner pair feeds the delay updates inside the rounds, the point
                // velocity initial limit and the gradient fixed error.
                initialUserError = parameterDialog.isUserDefinedErrorCorner();
                initialError = parameterDialog.getErrorCorner();

                smoothingRadius = parameterDialog.getSmoothingRadius();
                // Anisotropy settings are used only after the main rounds, by the per-branch grid
                // actions and the anisotropic delay updates.
                anisotropy = parameterDialog.isAnisotropyEnabled();
                anisotropicMax = parameterDialog.getMaxAnisotropy();
                gridWidth = parameterDialog.getAnalysisGridSize();

                dcBias = parameterDialog.isNoDcBias();
                inverseSquare = parameterDialog.isInverseSquareInterpolation();
                binning = parameterDialog.isBinningEnabled();
                binningSize = parameterDialog.getBinningSize();

                // The dialog value is narrowed to float; it becomes the point velocity limit and
                // the gradient damping.
                variation = (float)parameterDialog.getMaxVelocityVariation();
            }

            // Check for not updating anything
            boolean saneParams = updateShotDelays || updateReceiverDelays || updateVelocities;
            // A run must change at least one of shot delays, receiver delays or velocities; if all
            // three are off, the user sees an error and nothing is queued. After this check, the
            // DC bias flag stays on only when it was requested and both shot and receiver delays
            // are updated. For example, updating receivers alone turns it off for every delay
            // action.
            if ( !saneParams ) {

                JOptionPane.showMessageDialog( null, "Must update either velocity or delay times", "Cannot perform analysis", JOptionPane.ERROR_MESSAGE );
                return;
            }

            // Turn off DC Bias pass if not wanted or if updating only velocity
            if ( !dcBias || !updateShotDelays || !updateReceiverDelays ) { dcBias = false; }

            // Refresh refraction data
            com.BrasaLin.survey.RefractionProject.getInstance().getDelayTimeModel().refreshGridTables();

            // Compute aperture and overlap width for velocity analysis
            boolean fixedAperture = !AppContext.showAdvancedOptions;
            // overlap becomes the fixed smoothing radius of each simple velocity analysis.
            // fixedAperture ends up true only when advanced options are hidden.
            int overlap = 2;
            if ( AppContext.showAdvancedOptions ) { fixedAperture = false; }

            // Check if branches are defined
            if ( refractorCount < 1 ) {

                // Branches are checked after the grid tables are refreshed, so the refresh still
                // runs when the run is then refused.
                JOptionPane.showMessageDialog( null, "Must assign branches first", "Cannot perform analysis", JOptionPane.ERROR_MESSAGE );
                return;
            }

            // Build the actions
            com.BrasaLin.Action.ActionList action = project.getActionSequence();
            // The project's action list is reused between runs, so clearing it removes any actions
            // left from a previous run before the new chain is appended in order. When velocities
            // are updated, the first actions are one simple analysis per branch, numbered from 1.
            action.clearActions();

            // Apply initial velocity analysis
            for ( int branch = 1; updateVelocities && branch <= refractorCount; branch++ ) {

                // Create velocity analysis action
                Action_DelayTime_SimpleVelocityAnalysis velocity = new Action_DelayTime_SimpleVelocityAnalysis();

                // Transfer properties
                velocity.clipVelocities = (Boolean)clipVelocity.get( branch );
                // The limits for each branch are looked up by branch number in the maps chosen
                // above.
                velocity.clipMin = (Double)minVelocity.get( branch );
                velocity.clipMax = (Double)maxVelocity.get( branch );
                // Each per-branch analysis uses a fixed smoothing of overlap (2), plus the same
                // scaling flag and factor that later serve as the point velocity weighting.
                velocity.useFixedSmoothing = true; velocity.smoothingRadius = overlap;
                velocity.applyScaling = useScaling; velocity.scaleFactor = scaleFactor;

                // Add refraction options
                velocity.parameters.setInt( "Branch", branch );
                // Every action in this chain reads the FBP_User pick version.
                velocity.parameters.setString( "PickVersion", "FBP_User" );

                // Add action
                action.addAction( velocity );
            }

            // Perform iterations
            int iterations = 2;
            // With velocity updates off, a round would hold only a delay update, so a single round
            // is built. Otherwise each of the two rounds pairs a delay update with point velocity
            // and gradient actions.
            if ( !updateVelocities ) { iterations = 1; }

            for ( int i = 1; i <= iterations; i++ ) {

                // Update elevations and delays
                Action_DelayTime_DelayTimeUpdate delay = new Action_DelayTime_DelayTimeUpdate();
                // The delay update in each round gets the user error-corner settings, twelve inner
                // iterations and anisotropy off; the anisotropic delay pass comes after the
                // rounds.
                delay.useFixedError = initialUserError;
                delay.fixedError = initialError;
                delay.parameters.setString( "PickVersion", "FBP_User" );
                delay.parameters.setInt( "IterationCount", 12 );
                // dcBias has already been forced off unless both delay sets are updated.
                delay.parameters.setBoolean( "EnsureNoDCBias", dcBias );
                delay.parameters.setBoolean( "UseAnisotropy", false );
                delay.useAverageFill = inverseSquare;
                delay.forceNearby = binning;
                delay.nearbyDistance = binningSize;
                delay.updateReceivers = updateReceiverDelays;
                delay.updateShots = updateShotDelays;
                if ( i == 0 ) {

                    delay.parameters.setBoolean( "ResetDelayTimes", true );

                } else {

                    delay.parameters.setBoolean( "ResetDelayTimes", false );
                }

                action.addAction( delay );

                // Update velocities only for first two iterations
                if ( i <= 2 && updateVelocities ) {

                    // Update multi-layer velocities
                    Action_DelayTime_PointVelocity point = new Action_DelayTime_PointVelocity();
                    // The same map objects go to every point velocity and gradient action, so the
                    // per-branch limits match those of the simple analyses.
                    point.clipVelocity = clipVelocity;
                    point.minVelocity = minVelocity;
                    point.maxVelocity = maxVelocity;
                    point.useInitialLimit = initialUserError;
                    point.initialLimit = initialError;
                    // useFixedAperture follows fixedAperture, which is true only when advanced
                    // options are hidden.
                    point.useFixedAperture = fixedAperture;
                    point.smoothingRadius = smoothingRadius;
                    // variation (30 by default) is the velocity limit here and the damping of the
                    // gradient action below.
                    point.velocityLimit = variation;
                    point.useWeighting = useScaling;
                    point.weightFactor = scaleFactor;
                    point.parameters.setString( "PickVersion", "FBP_User" );

                    // The check on i at most 2 holds on both rounds, so with velocity updates on,
                    // each round gets one point velocity action.
                    action.addAction( point );
                }

                // Add multi-layer velocity analysis
                if ( updateVelocities ) {

                    // When velocities are updated, a gradient action follows each round.
                    // IterationCount 1 gives it a single inner pass, and AllowFlipFlop is off.
                    Action_DelayTime_VelocityGradient gradient = new Action_DelayTime_VelocityGradient();
                    gradient.clipEnabled = clipVelocity;
                    gradient.clipMin = minVelocity;
                    gradient.clipMax = maxVelocity;
                    gradient.useFixedError = initialUserError;
                    gradient.fixedError = initialError;
                    gradient.useAdaptiveRadius = fixedAperture;
                    gradient.maxRadius = smoothingRadius;
                    gradient.damping = variation;
                    gradient.parameters.setString( "PickVersion", "FBP_User" );
                    gradient.parameters.setBoolean( "AllowFlipFlop", false );

                    gradient.parameters.setInt( "IterationCount", 1 );
                    action.addAction( gradient );
                }
            }

            // Re-update elevations and delays using all data
            Action_DelayTime_DelayTimeUpdate delay = new Action_DelayTime_DelayTimeUpdate();
            // This closing delay update sets no error-corner fields, unlike the updates inside the
            // rounds, so those fields keep the action's own defaults.
            delay.parameters.setString( "PickVersion", "FBP_User" );
            delay.parameters.setInt( "IterationCount", 12 );
            delay.parameters.setBoolean( "ResetDelayTimes", false );
            delay.parameters.setBoolean( "EnsureNoDCBias", dcBias );
            delay.useAverageFill = inverseSquare;
            delay.forceNearby = binning;
            delay.nearbyDistance = binningSize;
            delay.updateReceivers = updateReceiverDelays;
            delay.updateShots = updateShotDelays;
            // This closing update is always appended, whatever the anisotropy and velocity
            // settings are.
            action.addAction( delay );

            // Negate anisotropy if requested
            if ( anisotropy ) {

                // Iterate over branches
                for ( int branch = 1; branch <= refractorCount; branch++ ) {

                    // Adjust delay times for anisotropy
                    Action_DelayTime_DelayTimeAnisotropy_Grid anis = new Action_DelayTime_DelayTimeAnisotropy_Grid();
                    // Anisotropy correction adds one grid action per branch, using the grid width
                    // chosen above and the maximum anisotropy from the dialog.
                    anis.parameters.setDouble( "GridSize", gridWidth );
                    anis.parameters.setDouble( "MaxAnis", anisotropicMax );
                    anis.parameters.setInt( "Branch", branch );
                    anis.parameters.setString( "PickVersion", "FBP_User" );
                    anis.parameters.setInt( "IterationCount", 12 );
                    anis.parameters.setBoolean( "ResetDelayTimes", false );

                    action.addAction( anis );
                }

                // Adjust delay times
                Action_DelayTime_DelayTimeUpdate delay2 = new Action_DelayTime_DelayTimeUpdate();
                // After the per-branch corrections, a delay update with UseAnisotropy on
                // recomputes the delays, keeping the same fill, binning and update flags.
                delay2.parameters.setString( "PickVersion", "FBP_User" );
                delay2.parameters.setInt( "IterationCount", 12 );
                delay2.parameters.setBoolean( "ResetDelayTimes", false );
                delay2.parameters.setBoolean( "UseAnisotropy", true );
                delay2.parameters.setBoolean( "EnsureNoDCBias", dcBias );
                delay2.useAverageFill = inverseSquare;
                delay2.forceNearby = binning;
                delay2.nearbyDistance = binningSize;
                delay2.updateReceivers = updateReceiverDelays;
                delay2.updateShots = updateShotDelays;
                action.addAction( delay2 );

                // Apply multi-layer velocity errors if there and not excluded
                if ( updateVelocities && AppContext.showAdvancedOptions ) {

                    // Update multi-layer velocities
                    Action_DelayTime_PointVelocity point = new Action_DelayTime_PointVelocity();
                    // This extra pair of point velocity and delay update runs only when
                    // anisotropy, velocity updates and advanced options are all on. The point
                    // action sets no weighting or initial-limit fields, and its aperture is never
                    // fixed.
                    point.clipVelocity = clipVelocity;
                    point.minVelocity = minVelocity;
                    point.maxVelocity = maxVelocity;
                    point.useFixedAperture = false;
                    point.smoothingRadius = smoothingRadius;
                    point.velocityLimit = variation;
                    point.parameters.setString( "PickVersion", "FBP_User" );

                    action.addAction( point );

                    // Re-update elevations and delays using all data
                    Action_DelayTime_DelayTimeUpdate delay3 = new Action_DelayTime_DelayTimeUpdate();
                    delay3.parameters.setString( "PickVersion", "FBP_User" );
                    delay3.parameters.setInt( "IterationCount", 12 );
                    delay3.parameters.setBoolean( "ResetDelayTimes", false );
                    delay3.parameters.setBoolean( "UseAnisotropy", true );
                    delay3.parameters.setBoolean( "EnsureNoDCBias", dcBias );
                    delay3.useAverageFill = inverseSquare;
                    delay3.forceNearby = binning;
                    delay3.nearbyDistance = binningSize;
                    delay3.updateReceivers = updateReceiverDelays;
                    delay3.updateShots = updateShotDelays;
                    // The geometry error action, if requested, comes after this and is the last
                    // action in the list.
                    action.addAction( delay3 );
                }
            }

            // User wants error query
            if ( geometryError ) { action.addAction( new Action_DelayTime_GeometryError() ); }

            // Run the actions
            project.runActions();

        } catch(Exception e ) { com.PecosCore.util.ErrorLogger.log( e ); }
    }

    // Grid analysis
    public void runGridAnalysis() {

        // Works like runVelocityAnalysis, but takes its options from the grid dialog and uses grid
        // velocity actions in place of point velocity and gradient. Only the compression settings
        // come from the dialog; the rest are fixed defaults here. With two branches the list is
        // two simple analyses, three rounds of delay update plus grid velocity, one final delay
        // update and a geometry error action, ten actions in all.
        try {

            // Show grid method dialog
            if ( gridDialog == null ) { gridDialog = new com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeOptionsDialog2(); }
            gridDialog.showDialog();
            // Any close other than OK ends the run before the project is read.
            if ( !gridDialog.okPressed ) { return; }
            com.BrasaLin.survey.RefractionProject project = com.BrasaLin.survey.RefractionProject.getInstance();
            // The branch count is read after the dialog closes, so it reflects the branch model at
            // that moment.
            int refractorCount = com.BrasaLin.survey.RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();

            // Defaults
            boolean dcBias = true;
            // No dialog field changes these values for grid runs. Because both delay sets are
            // updated, the DC bias check below leaves dcBias true.
            boolean inverseSquare = false;
            boolean binning = false;
            double binningSize = 100.0;
            double smoothingRadius = 1000.0;
            boolean initialUserError = false;
            double initialError = 200.0;
            boolean updateReceiverDelays = true;
            boolean updateShotDelays = true;
            boolean velocityAnalysis = true;

            // Velocity arrays
            Hashtable clipVelocity = new Hashtable();
            Hashtable minVelocity = new Hashtable();
            Hashtable maxVelocity = new Hashtable();
            // As in the velocity chain, only keys 1 to 9 are filled, each with clipping off.
            for ( int i = 1; i < 10; i++ ) { clipVelocity.put( i, false ); minVelocity.put( i, 11.0 ); maxVelocity.put( i, 111111.0 ); }

            // Query compression settings
            gridDialog.isVelocityCompressionEnabled();
            gridDialog.getCompressionScalar();

            // Maximum velocity variation
            float variation = 30.0f;

            // Check for not updating anything
            boolean saneParams = updateShotDelays || updateReceiverDelays || velocityAnalysis;
            if ( !saneParams ) {

                JOptionPane.showMessageDialog( null, "Must update either velocity or delay times", "Cannot perform analysis", JOptionPane.ERROR_MESSAGE );
                return;
            }

            // Turn off DC Bias pass if not wanted or if updating only velocity
            if ( !dcBias || !updateShotDelays || !updateReceiverDelays ) { dcBias = false; }

            // Refresh refraction data
            com.BrasaLin.survey.RefractionProject.getInstance().getDelayTimeModel().refreshGridTables();

            // Compute aperture and overlap width for velocity analysis
            boolean fixedAperture = !AppContext.showAdvancedOptions;
            int overlap = 2;
            if ( AppContext.showAdvancedOptions ) { fixedAperture = false; }

            // Check if branches are defined
            if ( refractorCount < 1 ) {

                JOptionPane.showMessageDialog( null, "Must assign branches first", "Cannot perform analysis", JOptionPane.ERROR_MESSAGE );
                return;
            }

            // Build the actions
            com.BrasaLin.Action.ActionList action = project.getActionSequence();
            // Clearing drops earlier actions before the grid chain is appended.
            action.clearActions();

            // Apply initial velocity analysis
            for ( int branch = 1; velocityAnalysis && branch <= refractorCount; branch++ ) {

                // Create velocity analysis action
                Action_DelayTime_SimpleVelocityAnalysis velocity = new Action_DelayTime_SimpleVelocityAnalysis();

                // Transfer properties
                velocity.clipVelocities = (Boolean)clipVelocity.get( branch );
                velocity.clipMin = (Double)minVelocity.get( branch );
                velocity.clipMax = (Double)maxVelocity.get( branch );
                velocity.useFixedSmoothing = true; velocity.smoothingRadius = overlap;
                // The scaling settings for each simple analysis are read directly from the grid
                // dialog, once per branch.
                velocity.applyScaling = gridDialog.isVelocityCompressionEnabled();
                velocity.scaleFactor = gridDialog.getCompressionScalar();

                // Add refraction options
                velocity.parameters.setInt( "Branch", branch );
                velocity.parameters.setString( "PickVersion", "FBP_User" );

                // Add action
                action.addAction( velocity );
            }

            // Perform iterations
            int iterations = 3;
            // velocityAnalysis is set true above, so three rounds are built here.
            if ( !velocityAnalysis ) { iterations = 1; }
            for ( int i = 1; i <= iterations; i++ ) {

                // Update elevations and delays
                Action_DelayTime_DelayTimeUpdate delay = new Action_DelayTime_DelayTimeUpdate();
                delay.useFixedError = initialUserError;
                delay.fixedError = initialError;
                delay.parameters.setString( "PickVersion", "FBP_User" );
                delay.parameters.setInt( "IterationCount", 12 );
                delay.parameters.setBoolean( "EnsureNoDCBias", dcBias );
                delay.parameters.setBoolean( "UseAnisotropy", false );
                delay.useAverageFill = inverseSquare;
                delay.forceNearby = binning;
                delay.nearbyDistance = binningSize;
                delay.updateReceivers = updateReceiverDelays;
                delay.updateShots = updateShotDelays;
                // Each grid-run delay update is set to ignore errors and to be hidden; the
                // velocity chain leaves these fields at the action defaults.
                delay.ignoreErrors = true;
                delay.visible = false;
                if ( i == 0 ) {

                    delay.parameters.setBoolean( "ResetDelayTimes", true );

                } else {

                    delay.parameters.setBoolean( "ResetDelayTimes", false );
                }

                action.addAction( delay );

                // Update multi-layer velocities
                Action_DelayTime_GridVelocity point = new Action_DelayTime_GridVelocity();
                // The grid velocity action takes the dialog's compression flag as showVelocityGrid
                // and its scalar as velocityScale, with two inner iterations in each round.
                point.showVelocityGrid = gridDialog.isVelocityCompressionEnabled();
                point.velocityScale = gridDialog.getCompressionScalar();
                point.parameters.setInt( "IterationCount", 2 );
                // The last round replaces the scale with 1.05. With three rounds, rounds 1 and 2
                // use the dialog scalar and round 3 uses 1.05.
                if ( i == iterations ) { point.velocityScale = 1.05; }

                action.addAction( point );
            }

            // Re-update elevations and delays using all data
            Action_DelayTime_DelayTimeUpdate delay = new Action_DelayTime_DelayTimeUpdate();
            // The final delay update sets no error-corner fields, so those fields keep the
            // action's defaults.
            delay.parameters.setString( "PickVersion", "FBP_User" );
            delay.parameters.setInt( "IterationCount", 12 );
            delay.parameters.setBoolean( "ResetDelayTimes", false );
            delay.parameters.setBoolean( "EnsureNoDCBias", dcBias );
            delay.useAverageFill = inverseSquare;
            delay.forceNearby = binning;
            delay.nearbyDistance = binningSize;
            delay.updateReceivers = updateReceiverDelays;
            delay.updateShots = updateShotDelays;
            delay.ignoreErrors = true;
            delay.visible = false;
            action.addAction( delay );

            // Geometry error query
            Action_DelayTime_GeometryError geo = new Action_DelayTime_GeometryError();
            // Unlike the velocity chain, which checks geometryError, this chain always appends the
            // geometry error action, hidden and set to ignore errors.
            geo.ignoreErrors = true;
            geo.visible = false;
            action.addAction( geo );

            // Run the actions
            project.runActions();

        } catch(Exception e ) { com.PecosCore.util.ErrorLogger.log( e ); }
    }

    // Follow up
    protected void applyModification( ModificationInfo props, String zColumn ) throws Exception {

        // Applies one edit method to the column named zColumn in the survey data. The method is
        // chosen by matching props.method, ignoring case, against the label fields in props. The
        // uphole method returns at once. The other methods are separate checks, so if two labels
        // were equal, both edits would run in this order: polygon, smooth, clip, constant, import.
        // Exceptions are logged here and rethrown, so performFollowUp receives them and logs them
        // again.
        try {

            // Check for height apply
            if ( props.method.equalsIgnoreCase( props.upholeLabel ) ) {

                // Create interpolated point data
                if ( zColumn.equalsIgnoreCase( com.PecosCore.util.ColumnNames.velocityColumn( 0 ) ) ) {

                    // Uphole interpolation runs only for the weathering velocity column, using the
                    // uphole range from props.
                    com.BrasaLin.survey.SurveyTools.interpolateFromGridSurface( props.minUphole, props.maxUphole );

                } else {

                    // For any other column, the uphole method only prints a message and changes
                    // nothing.
                    System.out.println( "How did I get here?" );
                }

                return;
            }

            // First apply polygon filter
            if ( props.method.equalsIgnoreCase( props.polygonLabel ) ) {

                // Passes the Inside or Outside region type, chosen by insidePolygon, to the
                // polygon filter on this column.
                if ( props.insidePolygon ) { com.BrasaLin.survey.SurveyTools.applyPolygonFilter( zColumn, com.PecosCore.util.RegionType.Inside ); }
                else { com.BrasaLin.survey.SurveyTools.applyPolygonFilter( zColumn, com.PecosCore.util.RegionType.Outside ); }
            }

            // Check for smooth
            if ( props.method.equalsIgnoreCase( props.smoothLabel ) ) {

                // Smooth the surface, optionally within the named area
                if ( !props.useWeightColumn ) {

                    // Without a weight column the radius smoother is used; with one, the area
                    // smoother also receives weightColumn. Both receive the same -999999.0
                    // argument, the radius and the polygon mode.
                    com.BrasaLin.survey.SurveyTools.smoothColumnInRadius( zColumn, -999999.0, props.smoothingRadius, props.smoothingPolygonMode );

                } else {

                    com.BrasaLin.survey.SurveyTools.smoothColumnInArea( zColumn, -999999.0, props.smoothingRadius, props.smoothingPolygonMode, props.weightColumn );
                }
            }

            // Check for clip
            if ( props.method.equalsIgnoreCase( props.clipLabel ) ) {

                // Clip surface values to min and max
                com.BrasaLin.survey.SurveyTools.clampColumnInPolygon( zColumn, props.clipMin, props.clipMax, props.clipPolygonMode );
            }

            // Check for constant
            if ( props.method.equalsIgnoreCase( props.constantLabel ) ) {

                // Set constant value
                com.BrasaLin.survey.SurveyTools.setColumnInPolygon( zColumn, props.constantValue, props.constantPolygonMode );
            }

            // Check for import
            if ( props.method.equalsIgnoreCase( props.importLabel ) ) {

                // Set column values from the import source
                com.BrasaLin.survey.SurveyTools.setColumnFromSql(props.importColumn, zColumn, true, true );
            }

        } catch ( Exception e ) { com.PecosCore.util.ErrorLogger.log( e ); throw e; }

    }

    /**
     * Applies a user edit plus the follow-up needed to keep the layers consistent. Cases are
     * checked in a fixed order and the first match returns: weathering velocity (modifyVelocity
     * with refractor 0), then elevation, then delay time, then refractor velocity. Each case edits
     * the receiver and shot tables, enforces its layer rule, recomputes elevations or the
     * weathering velocity when the mode asks for it, and finishes by recomputing thicknesses.
     * Exceptions are logged, not rethrown.
     */
    public void performFollowUp( ModificationInfo props ) {

        // If no case matches, props.label keeps this default text.
        try {

            // Default status message
            props.label = "No follow up mods performed";

            // Get project
            com.BrasaLin.survey.RefractionProject project = com.BrasaLin.survey.RefractionProject.getInstance();

            // Weathering velocity case
            if ( props.modifyVelocity && props.refractor == 0 ) {

                // Apply the modification method
                if ( props.method == props.percentLabel ) {

                    // Adjust velocity values
                    scaleColumn( project.getReceiverTable(), props.defaultValue, com.PecosCore.util.ColumnNames.velocityColumn( 0 ), com.PecosCore.util.ColumnNames.velocityColumn( 1 ) );
                    // Percent scaling sets each row's weathering velocity to defaultValue percent
                    // of its refractor-1 velocity. For example, 110 turns a refractor velocity of
                    // 1000 into a weathering velocity of 1100. It is applied to the receiver table
                    // and then the shot table.
                    scaleColumn( project.getShotTable(), props.defaultValue, com.PecosCore.util.ColumnNames.velocityColumn( 0 ), com.PecosCore.util.ColumnNames.velocityColumn( 1 ) );

                    // Update geometry
                    project.getGeometryDatabase().saveColumn( project.getReceiverTable(), com.PecosCore.util.ColumnNames.velocityColumn( 0 ) );
                    // scaleColumn saves nothing itself, so both tables' weathering columns are
                    // saved here.
                    project.getGeometryDatabase().saveColumn( project.getShotTable(), com.PecosCore.util.ColumnNames.velocityColumn( 0 ) );

                } else {

                    // Any other method goes through applyModification on the weathering velocity
                    // column.
                    applyModification( props, com.PecosCore.util.ColumnNames.velocityColumn( 0 ) );
                }

                // Clamp velocity values
                clampLayerVelocities( project.getReceiverTable() );
                // Clamping keeps refractor 1 at least 30 above the weathering velocity, lowering
                // the weathering value again if the edit raised it too far.
                clampLayerVelocities( project.getShotTable() );

                // Check for forced iterations
                if ( props.mode == ModificationInfo.ModifyMode.ModifyElevations ) {

                    // In ModifyElevations mode, refractor elevations are recomputed from the
                    // edited velocities; computeElevations first spaces the delay times.
                    props.label = "Follow up: compute refractor elevation(s)";
                    computeElevations( project.getReceiverTable() );
                    computeElevations( project.getShotTable() );
                }

                // Update surfaces
                updateSurfaces();
                // Thicknesses are recomputed before returning, so a weathering velocity edit never
                // reaches the later cases.
                return;
            }

            // An elevation edit targets the chosen refractor's elevation column; afterwards each
            // interface is pushed at least 0.5 below the one above it.
            if ( props.modifyElevation ) {

                // Apply the modification method
                applyModification( props, com.PecosCore.util.ColumnNames.elevationColumn( props.refractor ) );

                // Enforce minimum elevation spacing
                enforceMinimumElevation( project.getReceiverTable() );
                enforceMinimumElevation( project.getShotTable() );

                // Check for weathering follow up
                if ( props.mode == ModificationInfo.ModifyMode.ModifyWeathering ) {

                    // ModifyWeathering fits the weathering velocity to this refractor's edited
                    // elevation, then recomputes every refractor elevation from the new velocity.
                    props.label = "Follow up: compute weathering velocity";
                    computeWeatheringVelocity( project.getReceiverTable(), props.refractor );
                    computeWeatheringVelocity( project.getShotTable(), props.refractor );

                    computeElevations( project.getReceiverTable() );
                    computeElevations( project.getShotTable() );
                }
                updateSurfaces();
                return;
            }

            // A delay edit targets the chosen refractor's delay column; afterwards each deeper
            // delay is spaced at least 2 above the one before it.
            if ( props.modifyDelayTime ) {

                // Apply the modification method
                applyModification( props, com.PecosCore.util.ColumnNames.delayTimeColumn( props.refractor ) );

                // Enforce minimum delay time
                enforceMinimumDelay( project.getReceiverTable() );
                enforceMinimumDelay( project.getShotTable() );

                // Check for forced iterations
                if ( props.mode == ModificationInfo.ModifyMode.ModifyElevations ) {

                    // As in the other cases, computeElevations spaces the delays again before
                    // solving for depths.
                    props.label = "Follow up: compute refractor elevation(s)";
                    computeElevations( project.getReceiverTable() );
                    computeElevations( project.getShotTable() );
                }
                updateSurfaces();
                return;
            }

            // Modify refractor velocity
            if ( props.modifyVelocity && props.refractor >= 1 ) {

                // Apply the modification method
                applyModification( props, com.PecosCore.util.ColumnNames.velocityColumn( props.refractor ) );

                // Clamp velocity values
                clampLayerVelocities( project.getReceiverTable() );
                clampLayerVelocities( project.getShotTable() );

                // Check for forced iterations
                if ( props.mode == ModificationInfo.ModifyMode.ModifyElevations ) {

                    props.label = "Follow up: compute refractor elevation(s)";
                    computeElevations( project.getReceiverTable() );
                    // The refractor velocity case is reached only when none of the earlier cases
                    // matched; it is clamped the same way as a weathering edit.
                    computeElevations( project.getShotTable() );
                }
                updateSurfaces();
                return;
            }

        } catch ( Exception e ) { com.PecosCore.util.ErrorLogger.log( e ); }
    }

    // Load data helper
    protected void loadData( com.PecosCore.Data.DataTable table ) {

        // Fills the shared index fields for the given table, so every helper calls it before
        // reading an index and again for each new table. Elevation and thickness columns are
        // obtained through addColumn, which returns an index for each computed layer column.
        // Velocity, delay, Elevation, Easting and Northing columns are looked up by name.
        // Thickness slots run from 0 to count-1, while the other arrays run to count.
        try {

            // Get the number of refractors
            com.BrasaLin.survey.RefractionProject project = com.BrasaLin.survey.RefractionProject.getInstance();
            int refractorCount = com.BrasaLin.survey.RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();

            // Find the water depth column
            waterDepthColumn = -9999;
            // The -9999 marker stays in place when the table has no WaterDepth column.
            if ( table.hasColumn( "WaterDepth" ) ) { waterDepthColumn = table.getColumnIndex( "WaterDepth" ); }

            // Get the names
            delayTimeColumns[0] = -9999;
            // Slot 0 of elevations is the surface Elevation column, the top of the layer stack for
            // the solver and for the elevation spacing rule.
            elevations[0] = table.getColumnIndex( "Elevation" );
            columns[0] = table.getColumnIndex( com.PecosCore.util.ColumnNames.velocityColumn( 0 ) );
            for ( int i = 1; i <= refractorCount; i++ ) {

                // Each refractor from 1 to the branch count gets its delay, velocity and elevation
                // index, in step with the same slot in each array.
                delayTimeColumns[i] = table.getColumnIndex( com.PecosCore.util.ColumnNames.delayTimeColumn( i ) );
                columns[i] = table.getColumnIndex( com.PecosCore.util.ColumnNames.velocityColumn( i ) );
                elevations[i] = table.addColumn( com.PecosCore.util.ColumnNames.elevationColumn( i ), DataType.Double );
            }

            // Get the computed layer fields
            for ( int i = 0; i < refractorCount; i++ ) { thicknessColumns[i] = table.addColumn( com.PecosCore.util.ColumnNames.thicknessColumn( i ), DataType.Double ); }

        } catch ( Exception e ) { com.PecosCore.util.ErrorLogger.log( e ); }

        // Get location field names
        try { eastingColumn = table.getColumnIndex( "Easting" ); northingColumn = table.getColumnIndex( "Northing" ); }
        catch ( Exception e ) { com.PecosCore.util.ErrorLogger.log( e ); }
    }

    // Set weathering velocity from the branch model
    public void applyStaticShift( com.PecosCore.Data.DataTable table ) {

        // Sets each row's weathering velocity from the branch model evaluated at its easting and
        // northing, then saves the column and clamps it. With no branches the table is left
        // untouched.
        try {

            // Get project
            com.BrasaLin.survey.RefractionProject project = com.BrasaLin.survey.RefractionProject.getInstance();
            com.BrasaLin.refraction.RefractorBranch branches = com.BrasaLin.survey.RefractionProject.getInstance().getDelayTimeModel().getBranches();

            // Skip if no branches
            if ( branches.getBranchCount() < 1 ) { return; }

            // Get names
            loadData( table );

            // Evaluate the branch model at each location
            for ( int i = 0; i < table.getRowCount(); i++ ) {

                // Evaluate at this location
                branches.solveAt( 1, table.getDouble( i, eastingColumn ), table.getDouble( i, northingColumn ) );

                // Store in the weathering velocity column
                table.setDouble( i, columns[0], branches.weightedInterpV0 );
            }

            // Update geometry
            project.getGeometryDatabase().saveColumn( table, com.PecosCore.util.ColumnNames.velocityColumn( 0 ) );
            // Clamping runs after the save and saves again any column it changes, such as a
            // weathering velocity lowered to 30 below refractor 1.
            clampLayerVelocities( table );

        } catch( Exception e ) { com.PecosCore.util.ErrorLogger.log( e ); }
    }

    // Scale table
    public void scaleColumn( com.PecosCore.Data.DataTable table, double scale, String from, String to ) {

        // Writes column from as 0.01 × scale × column to for every row, so scale is a percentage:
        // with scale 90 and a source value of 2000, the written value is 1800. The target column
        // is obtained through addColumn; the source must already exist. Nothing is saved here, so
        // callers save the column.
        try {

            // Get the columns
            int fromColumn = table.addColumn( from, com.PecosCore.Data.DataType.Double );
            int toColumn = table.getColumnIndex( to );

            // Scale the values
            for ( int i = 0; i < table.getRowCount(); i++ ) { table.setDouble( i, fromColumn, 0.01 * scale * table.getDouble( i, toColumn ) ); }

        } catch ( Exception e ) { com.PecosCore.util.ErrorLogger.log( e ); }
    }

    /**
     * Keeps each layer's velocity at least 30 above the layer above it, going from refractor 1
     * downward. For refractor 1 the weathering velocity is lowered instead: weathering 800 and
     * refractor 1 at 820 give a minimum of 830, so the weathering value becomes 790. For deeper
     * layers the lower velocity is raised: refractor 1 at 1500 and refractor 2 at 1510 set
     * refractor 2 to 1530. Layers are handled in order, so one raise can push the next layer down
     * the stack.
     */
    public void clampLayerVelocities( com.PecosCore.Data.DataTable table ) {

        try {

            // Get the number of refractors
            com.BrasaLin.survey.RefractionProject project = com.BrasaLin.survey.RefractionProject.getInstance();
            int refractorCount = com.BrasaLin.survey.RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();
            solver.maxBranch = refractorCount;

            // Initialize
            loadData( table );

            // For each interface
            for ( int i = 1; i <= refractorCount; i++ ) {

                // modified records whether this layer changed, so only changed columns are saved.
                // For refractor 1 the saved column is the weathering velocity, because that is the
                // column written.
                boolean modified = false;

                // For each receiver point
                for ( int j = 0; j < table.getRowCount(); j++ ) {

                    // Get minimum velocity
                    double minimum = table.getDouble( j, columns[i-1] ) + 30;
                    // The minimum is read from the row's value for the layer above, which may
                    // already have been raised in the previous pass.
                    double velocity = table.getDouble( j, columns[i] );

                    // Clamp to minimum velocity
                    if( velocity < minimum ) {

                        modified = true;

                        // Lower the weathering velocity or raise this layer's velocity
                        if ( i == 1 ) { table.setDouble( j, columns[0], velocity - 30 ); }
                        else { table.setDouble( j, columns[i], minimum ); }
                    }
                }

                // Update geometry
                if ( modified ) { project.getGeometryDatabase().saveColumn( table, com.PecosCore.util.ColumnNames.velocityColumn( i == 1 ? 0 : i ) ); }
            }

        } catch ( Exception e ) { com.PecosCore.util.ErrorLogger.log( e ); }
    }

    /**
     * Makes each delay time from refractor 2 onward at least 2 more than the one above it, in
     * order, so one raise can push the next layer too: delays 10, 8 and 9 become 10, 12 and 14.
     * Refractor 1 is never changed, and the -9999 slot 0 is never read.
     */
    public void enforceMinimumDelay( com.PecosCore.Data.DataTable table ) {

        try {

            // Skip the weathering layer
            com.BrasaLin.survey.RefractionProject project = com.BrasaLin.survey.RefractionProject.getInstance();
            int refractorCount = com.BrasaLin.survey.RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();
            solver.maxBranch = refractorCount;

            // For each interface
            loadData( table );
            // The loop starts at layer 2 so that layer-1 always refers to a real delay column.
            for ( int layer = 2; layer <= refractorCount; layer++ ) {

                boolean modified = false;

                // For each receiver point
                for ( int i = 0; i < table.getRowCount(); i++ ) {

                    // Adjust from
                    double delay = table.getDouble( i, delayTimeColumns[layer-1] ) + 2;
                    double value = table.getDouble( i, delayTimeColumns[layer] );

                    // Adjust delay of layer
                    if( value < delay ) {

                        modified = true;

                        // Update delay
                        table.setDouble( i, delayTimeColumns[layer], delay );
                    }
                }

                // Update geometry if modified
                if ( modified ) { project.getGeometryDatabase().saveColumn( table, com.PecosCore.util.ColumnNames.delayTimeColumn( layer ) ); }
            }

        } catch ( Exception e ) { com.PecosCore.util.ErrorLogger.log( e ); }
    }

    /**
     * Recomputes layer thicknesses for the shot table and then the receiver table; performFollowUp
     * calls this at the end of each handled case.
     */
    public void updateSurfaces() {

        try {

            // Get project
            com.BrasaLin.survey.RefractionProject project = com.BrasaLin.survey.RefractionProject.getInstance();

            // Update computed layer values
            computeThicknesses( project.getShotTable() );
            computeThicknesses( project.getReceiverTable() );

        } catch ( Exception e ) { com.PecosCore.util.ErrorLogger.log( e ); }

    }

    // Geometry compute helpers
    public void computeThicknesses( com.PecosCore.Data.DataTable table ) {

        // For each row, loads the surface elevation, every layer velocity and every refractor
        // delay into the shared solver, runs computeInterfaceDepths, and stores crossoverDistances
        // for layers 0 to count-1 in the thickness columns, then saves all of them. Unlike
        // computeElevations, water depth is not subtracted here.
        try {

            // Gets velocity names
            com.BrasaLin.survey.RefractionProject project = com.BrasaLin.survey.RefractionProject.getInstance();
            int refractorCount = com.BrasaLin.survey.RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();
            solver.maxBranch = refractorCount;

            // Initialize
            loadData( table );

            // For each row
            for ( int i = 0; i < table.getRowCount(); i++ ) {

                // Get starting elevation
                solver.interfaceDepths[0] = table.getDouble( i, elevations[0] );

                // Copy the velocities and delays for this index
                for ( int index = 0; index <= refractorCount; index++ ) { solver.velocities[index] = table.getDouble( i, columns[index] );

                    // Get delay
                    if ( index >= 1 ) { solver.refractorDelays[index] = table.getDouble( i, delayTimeColumns[index] ); }
                }

                // Compute the elevations
                solver.computeInterfaceDepths();

                // For each refractor layer
                for ( int layer = 0; layer < refractorCount; layer++ ) {

                    // Store the computed layer value
                    table.setDouble( i, thicknessColumns[layer], solver.crossoverDistances[layer] );
                }

            }

            // Update geometry
            for ( int i = 0; i < refractorCount; i++ ) { project.getGeometryDatabase().saveColumn( table, com.PecosCore.util.ColumnNames.thicknessColumn( i ) ); }

        } catch ( Exception e ) { com.PecosCore.util.ErrorLogger.log( e ); }

    }

    public void computeElevations( com.PecosCore.Data.DataTable table ) {

        // Delays are spaced first so the solver sees valid delay ordering. For each row the solver
        // input is the surface elevation less any positive water depth, plus the velocities and
        // delays; interfaceDepths 1 to count are then written to the refractor elevation columns.
        // Example: elevation 120 with water depth 15 gives the solver a top of 105, while a zero
        // or negative depth leaves 120.
        try {

            // Ensure minimum spacing of the layer delays
            enforceMinimumDelay( table );

            // Gets velocity names
            com.BrasaLin.survey.RefractionProject project = com.BrasaLin.survey.RefractionProject.getInstance();
            int refractorCount = com.BrasaLin.survey.RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();
            solver.maxBranch = refractorCount;

            // Initialize
            loadData( table );

            // For each row
            for ( int i = 0; i < table.getRowCount(); i++ ) {

                // Get starting elevation
                solver.interfaceDepths[0] = table.getDouble( i, elevations[0] );

                // Subtract off water depth
                if ( waterDepthColumn >= 0 ) {

                    // Get water depth
                    double waterDepth = table.getDouble( i, waterDepthColumn );
                    // Only a positive depth lowers the top; a depth of zero or less keeps the
                    // surface elevation.
                    if ( waterDepth > 0 ) { solver.interfaceDepths[0] = solver.interfaceDepths[0] - waterDepth; }
                }

                // Copy the velocities and delays for this index
                for ( int index = 0; index <= refractorCount; index++ ) { solver.velocities[index] = table.getDouble( i, columns[index] );

                    // Get delay
                    if ( index >= 1 ) { solver.refractorDelays[index] = table.getDouble( i, delayTimeColumns[index] ); }
                }

                // Compute the elevations
                solver.computeInterfaceDepths();

                // For each refractor layer
                for ( int layer = 1; layer <= refractorCount; layer++ ) {

                    // Set elevation
                    table.setDouble( i, elevations[layer], solver.interfaceDepths[layer] );
                }

            }

            // Update geometry
            for ( int i = 1; i <= refractorCount; i++ ) { project.getGeometryDatabase().saveColumn( table, com.PecosCore.util.ColumnNames.elevationColumn( i ) ); }

        } catch ( Exception e ) { com.PecosCore.util.ErrorLogger.log( e ); }

    }

    // Compute weathering velocity
    public void computeWeatheringVelocity( com.PecosCore.Data.DataTable table, int refractor ) {

        // Unlike computeElevations, this also loads each row's existing refractor elevations into
        // the solver before fitFirstVelocity. fitFirstVelocity sets velocities[0] for the given
        // refractor, and that value is written back to the weathering column and saved. The top
        // depth gets the same water-depth adjustment.
        try {

            // Get velocity names
            com.BrasaLin.survey.RefractionProject project = com.BrasaLin.survey.RefractionProject.getInstance();
            int refractorCount = com.BrasaLin.survey.RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();
            solver.maxBranch = refractorCount;

            // Initialize
            loadData( table );

            // For each row
            for ( int i = 0; i < table.getRowCount(); i++ ) {

                // Get starting elevation
                solver.interfaceDepths[0] = table.getDouble( i, elevations[0] );

                // Subtract off water depth
                if ( waterDepthColumn >= 0 ) {

                    // Get water depth
                    double waterDepth = table.getDouble( i, waterDepthColumn );
                    // The same positive-only water-depth rule applies as in computeElevations.
                    if ( waterDepth > 0 ) { solver.interfaceDepths[0] = solver.interfaceDepths[0] - waterDepth; }
                }

                // Copy the elevations, velocities and delays for this index
                for ( int index = 0; index <= refractorCount; index++ ) {

                    // Get elevation
                    if ( index >= 1 ) { solver.interfaceDepths[index] = table.getDouble( i, elevations[index] ); }

                    // Get velocity
                    solver.velocities[index] = table.getDouble( i, columns[index] );

                    // Get delay
                    if ( index >= 1 ) { solver.refractorDelays[index] = table.getDouble( i, delayTimeColumns[index] ); }
                }

                // Fit the weathering velocity down to given layer
                solver.fitFirstVelocity( refractor );

                // Store weathering velocity
                table.setDouble( i, columns[0], solver.velocities[0] );

            }

            // Update geometry
            project.getGeometryDatabase().saveColumn( table, com.PecosCore.util.ColumnNames.velocityColumn( 0 ) );

        } catch ( Exception e ) { com.PecosCore.util.ErrorLogger.log( e ); }
    }

    /**
     * Keeps each interface at least 0.5 below the one above it, from refractor 1 (compared with
     * the surface) downward. Example: a surface at 100 and refractor 1 at 99.8 give a minimum of
     * 99.5, so refractor 1 is set to 99.5, and refractor 2 is then compared against that new
     * value.
     */
    public void enforceMinimumElevation( com.PecosCore.Data.DataTable table ) {

        try {

            // Get the number of refractors
            com.BrasaLin.survey.RefractionProject project = com.BrasaLin.survey.RefractionProject.getInstance();
            int refractorCount = com.BrasaLin.survey.RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();
            solver.maxBranch = refractorCount;

            // Load data
            loadData( table );

            // For each interface
            for ( int layer = 1; layer <= refractorCount; layer++ ) {

                boolean modified = false;

                // For each receiver point
                for ( int i = 0; i < table.getRowCount(); i++ ) {

                    // Adjust from
                    double minimum = table.getDouble( i, elevations[layer-1] ) - 0.5;
                    // The upper elevation is read after any change made in the previous layer's
                    // pass, so a change can move every deeper interface.
                    double elevation = table.getDouble( i, elevations[layer] );

                    // Keep the interface below the one above
                    if( elevation >= minimum ) {

                        // A value exactly at the minimum also takes this branch; it is rewritten
                        // unchanged but still marks the column for saving.
                        modified = true;

                        // Set elevation
                        table.setDouble( i, elevations[layer], minimum );
                    }
                }

                // Update geometry
                if ( modified ) { project.getGeometryDatabase().saveColumn( table, com.PecosCore.util.ColumnNames.elevationColumn( layer ) ); }
            }

        } catch ( Exception e ) { com.PecosCore.util.ErrorLogger.log( e ); }
    }
}
