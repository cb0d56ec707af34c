/*
 * Loads the application's tree and view icons once from PNG resources on the class path and hands
 * them out through static getters. The first getter call creates the single instance, whose
 * constructor resolves each file name through resolveIconUrl and wraps it in an ImageIcon. Later
 * calls reuse that instance, so all callers share the same icon objects.
 */
package com.BrasaLin.Windows.icons;

import com.PecosCore.util.ErrorLogger;

import java.net.URL;

import javax.swing.ImageIcon;

public class IconSet {

    // ICONS
    protected ImageIcon rootIcon;
    /**
     * Each static getter goes through getInstance, so the icons are loaded on first access rather
     * than when the class loads.
     */
    public static ImageIcon getRootIcon() {
        return getInstance().rootIcon;
    }
    protected ImageIcon leafIcon;
    public static ImageIcon getLeafIcon() {
        return getInstance().leafIcon;
    }
    protected ImageIcon projectIcon;
    public static ImageIcon getProjectIcon() {
        return getInstance().projectIcon;
    }
    protected ImageIcon mapIcon;
    public static ImageIcon getMapIcon() {
        return getInstance().mapIcon;
    }
    protected ImageIcon tableIcon;
    public static ImageIcon getTableIcon() {
        return getInstance().tableIcon;
    }
    protected ImageIcon resultsIcon;
    public static ImageIcon getResultsIcon() {
        return getInstance().resultsIcon;
    }
    protected ImageIcon stackIcon;
    public static ImageIcon getStackIcon() {
        return getInstance().stackIcon;
    }

    /**
     * Resolves the name against the class path under /com/BrasaLin/Windows/Icons/. It returns
     * null when no such resource exists.
     */
    public URL resolveIconUrl(String fileName){
        try {
            String path = "/com/BrasaLin/Windows/Icons/" + fileName;
            // The leading slash makes Class.getResource look the path up from the class-path root,
            // not relative to this class's package.
            return IconSet.class.getResource(path);
        }
        catch (Exception e) {
            ErrorLogger.report(e);
            return null;
        }
    }

    // Singleton
    protected static IconSet instance = null;
    public static IconSet getInstance() {
        try {
            // Created on the first call and kept in the static field; later calls return the same
            // object.
            if(instance == null) instance = new IconSet();
            return instance;
        }
        catch(Exception e) {
            ErrorLogger.report(e);
            return null;
        }
    }
    /**
     * Icons load in the order listed. A missing file gives a null URL, which makes the ImageIcon
     * constructor throw; the catch reports it, and that icon and the ones after it stay null.
     */
    protected IconSet() {
        try {
            // Set up icons
            rootIcon = new ImageIcon(resolveIconUrl("Root.png"));
            projectIcon = new ImageIcon(resolveIconUrl("Project.png"));
            leafIcon = new ImageIcon(resolveIconUrl("Leaf.png"));
            mapIcon = new ImageIcon(resolveIconUrl("Map.png"));
            tableIcon = new ImageIcon(resolveIconUrl("Table.png"));
            resultsIcon = new ImageIcon(resolveIconUrl("Results.png"));
            stackIcon = new ImageIcon(resolveIconUrl("Stack.png"));
        }
        catch(Exception e) {
            ErrorLogger.report(e);
        }
    }
}
