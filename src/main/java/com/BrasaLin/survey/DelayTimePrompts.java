/*
 * Shows optional suggestion dialogs after branch or pick changes, offering to start delay time
 * analysis, open branch assignment or open pick copying, then runs the chosen action. One shared
 * instance is created lazily by getInstance, and its constructor loads the ShowSuggestions setting
 * into the static showSuggestions flag. Every prompt method returns at once when that flag is
 * false. Each prompt builds a SuggestionList, shows a SuggestionDialog, then compares the selected
 * text case-insensitively with the labels it added to pick the action. Exceptions in prompts are
 * logged and not rethrown.
 */
package com.BrasaLin.survey;

import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchAssignmentDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchAssignmentWidget;
import com.BrasaLin.Windows.Refraction.Picking.PickCopyDialog;
import com.BrasaLin.Windows.Shared.SuggestionDialog;
import com.BrasaLin.refraction.DelayTimeAnalyzer;

public class DelayTimePrompts {
    
    /**
     * Accumulates lines into an html string. While open is true no document is in progress, so the
     * next append calls start, which replaces any earlier text with a fresh opening tag.
     */
    protected class HtmlBuilder {
        
        protected String text = "<html></html>";
        
        protected boolean open = true;
        
        public void start() {
            text = "<html>";
            open = false;
        }

        /**
         * Closes the current document and returns it. Called with no document in progress, it goes
         * through start first and yields an empty html pair; open becomes true so the next append
         * begins anew.
         */
        public String finish() {
            if (open) {
                start();
            }
            text += "</html>";
            open = true;
            return text;
        }
        
        /**
         * Adds the line with a br break. When finish is false it returns the marker INCOMPLETE and
         * keeps the document open for more lines; otherwise it returns the closed html. For
         * example, appendLine of a with false, then b with true, returns html a br b br /html.
         */
        public String appendLine(String line, boolean finish) {
            try {
                if (open) {
                    start();
                }
                text += line + "<br>";
                if (finish == false) {return "INCOMPLETE";}
                return finish();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return "ERROR";
            }
        }
    };
    
    /**
     * Global switch checked first by each prompt, shared by all callers because it is static. Each
     * construction overwrites it from the ShowSuggestions setting, which defaults to true.
     */
    public static boolean showSuggestions = true;
    
    protected static DelayTimePrompts instance = null;
    
    protected HtmlBuilder html = new HtmlBuilder();
    
    protected DelayTimePrompts() { 
        try {
            // If the settings lookup throws, the flag keeps its previous value.
            showSuggestions = AppContext.getInstance().getSettings().getBoolean("ShowSuggestions", true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static DelayTimePrompts getInstance() {
        try {
            if (instance == null) {
                instance = new DelayTimePrompts();
            }
            return instance;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    public void reset() {
    }
    
    public void promptDelayTimeAnalysis() {
        try {
            if (showSuggestions == false) {return;}
            // Do nothing if there are no branches
            if (RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount() < 1) {
                return;
            }
            // Compose message
            SuggestionDialog.SuggestionList dialog = new SuggestionDialog.SuggestionList();
            String runSequence = "Execute standard delay time analysis sequence";
            String notNow = "Not now";
            dialog.addSuggestion("Delay time analysis", "<html>Branches have just been modified, <br> so you might want to perform delay time analysis.</html>", runSequence);
            // An empty title and a null message give a bare Not now choice; picking it matches no
            // label below, so nothing runs.
            dialog.addSuggestion("", null, notNow);
            // Show the dialog
            SuggestionDialog result = new SuggestionDialog(null, null, "Delay time analysis", dialog);
            // Act on the result
            if (result.selectedText.equalsIgnoreCase(runSequence)) {
                DelayTimeAnalyzer.getInstance().runVelocityAnalysis();
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    
    public void promptBranchAssignment() {
        try {
            if (showSuggestions == false) {return;}
            int branchCount = RefractionProject.getInstance().getDelayTimeModel().getBranches().getBranchCount();
            // Compose message
            SuggestionDialog.SuggestionList dialog = new SuggestionDialog.SuggestionList();
            String openAssignment = "Open the branch assignment dialog";
            String runSequence = "Execute standard delay time analysis sequence";
            String notNow = "Not now";
            String header = "user first break picks (FBP_User) have just been modified.";
            String message1 = "<html>Before performing delay time analysis you must assign branches</html>";
            // When branches already exist, the message becomes a reassignment hint and a second
            // option to run the analysis is added; with none, only assignment and Not now are
            // offered.
            if (branchCount >= 1) {
                message1 = "<html>You have already done branch assignment. <br>"
                        + " However, you may want to consider reassigning branches using the new picks</html>";
            }
            dialog.addSuggestion("Branch assignment", message1, openAssignment);
            if (branchCount >= 1) {
                dialog.addSuggestion("Delay time analysis", "<html>Branches have already been defined, so you might want to perform delay time analysis.</html>", runSequence);
            }
            dialog.addSuggestion("", null, notNow);
            // Show the dialog
            SuggestionDialog result = new SuggestionDialog("<html>The " + header + "</html>", null, "Delay time analysis", dialog);
            // Act on the result
            if (result.selectedText.equalsIgnoreCase(openAssignment)) {
                new BranchAssignmentDialog(BranchAssignmentWidget.DisplayMode.Picks, false);
            }
            // Both checks run, but a selection can equal only one label, so at most one action
            // happens.
            if (result.selectedText.equalsIgnoreCase(runSequence)) {
                DelayTimeAnalyzer.getInstance().runVelocityAnalysis();
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    
    public void promptCopyAutoPicks(String columnName) {
        try {
            if (showSuggestions == false) {return;}
            // Compose message
            SuggestionDialog.SuggestionList dialog = new SuggestionDialog.SuggestionList();
            String openCopy = "Open pick copy dialog";
            String notNow = "Not now";
            dialog.addSuggestion("Copy auto picks to user picks", String.format("<html>The auto picks (%s) must be copied to user picks (FBP_User)<br> before they can be used in any analysis</html>", columnName), openCopy);
            dialog.addSuggestion("", null, notNow);
            // Show the dialog
            SuggestionDialog result = new SuggestionDialog(null, null, "Copy auto picks", dialog);
            if (result.selectedText.equalsIgnoreCase(openCopy)) {
                // copy picks
                PickCopyDialog pickCopy = PickCopyDialog.getInstance();
                pickCopy.showWithColumn(columnName);
                // PicksChanged is broadcast only when the copy dialog reports copied after
                // showWithColumn returns.
                if (pickCopy.copied) {
                    Broadcaster.broadcast(Broadcaster.BroadcastEvent.PicksChanged, null, null);
                }                
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

}
