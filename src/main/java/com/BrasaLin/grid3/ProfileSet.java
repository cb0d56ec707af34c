/*
 * Keeps one ProfileLine for every subdirectory of a folder and serves the list to both dialogs and
 * a map view. reload rebuilds the list from the directory listing. The lookups search that list by
 * path, by name under the folder or by distance. The naming helpers probe the folder for unused
 * "Profile" names and check user-entered names, showing error dialogs on failure. As a Layer it
 * draws each profile as a line on pass 0; the visible flag is set by reload and findByPath and
 * cleared by paint.
 */
package com.BrasaLin.grid3;

import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.Extent;
import com.PecosCore.util.FileUtils;
import com.PecosCore.util.NumberFormatter;
import com.BrasaLin.Windows.Java2D.Layer;
import com.BrasaLin.Windows.Java2D.PaintContext;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.graphics.StrokePalette;
import com.BrasaLin.gathers.ProfileLine;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class ProfileSet implements Layer
  {
   /**
    * Directory scanned by reload; names are joined to it with "/".
    */
   protected String folder;
   protected ArrayList<ProfileLine> profiles;
   /**
    * Returned by isVisible for every layer index.
    */
   protected boolean visible;
   
//--------------------------------------------------------------------------------------------------------------------
   
   public ProfileSet(String folder)
     {
      try
       {
        this.profiles = new ArrayList<ProfileLine>();
        visible = true;
        this.folder = folder;
        // Loads the list at construction; the list must already exist because reload clears it.
        reload();
       }
      catch(Exception e) { ErrorLogger.log(e); }
     }
    
//--------------------------------------------------------------------------------------------------------------------
   
   public int size()
     { return profiles.size(); }
   
//--------------------------------------------------------------------------------------------------------------------
   
   public ProfileLine getProfile(int i)
   { 
     // An index out of range is logged and returns null instead of throwing.
     try { return profiles.get(i); } 
     catch(Exception e) { ErrorLogger.log(e); return null; }
   }
   
//--------------------------------------------------------------------------------------------------------------------
   
   public ArrayList<String> getProfileNames()
     {
      try
        {
         ArrayList<String> list = new ArrayList<String>();
         // Names follow list order, which is the order in which reload added the directories.
         for(ProfileLine profile : profiles) 
           list.add(profile.getProfileName());
         return list;
        }
      catch(Exception e) { ErrorLogger.log(e); return null; }
     }
   
//--------------------------------------------------------------------------------------------------------------------
   
   public ArrayList<String> getProfilePaths()
     {
      try
        {
         ArrayList<String> list = new ArrayList<String>();
         for(ProfileLine profile : profiles) 
           list.add(profile.getProfileDir());
         return list;
        }
      catch(Exception e) { ErrorLogger.log(e); return null; }
     }
   
//--------------------------------------------------------------------------------------------------------------------
   
   public int nextProfileNumber()
     {
      try
        {
         // Tries Profile10000, Profile20000 and so on, returning the first number that has no such
         // directory; with the first two present it returns 30000. Errors fall back to 10000.
         int n = 10000;
         String name = "Profile" + Integer.toString(n);
         while(FileUtils.exists(folder + "/" + name))
           { 
            n += 10000;
            name = "Profile" + Integer.toString(n);
           }
         return n;
        }
      catch(Exception e) 
        {
         ErrorLogger.log(e);
         return 10000;
        }
     }
     
//--------------------------------------------------------------------------------------------------------------------
   
   public String nextProfileName()
     {
      try
        {
         // Tries Profile1000, Profile1001 and upward, returning the first name with no directory
         // under the folder.
         int n = 1000;
         String name = "Profile" + Integer.toString(n);
         while(FileUtils.exists(folder + "/" + name))
           { 
            ++n;
            name = "Profile" + Integer.toString(n);
           }
         return name;
        }
      catch(Exception e) 
         { 
          ErrorLogger.log(e); 
          return null; 
         }
     }
   
//--------------------------------------------------------------------------------------------------------------------
   
   public boolean validateName(String name)
     {
      try
        {
         // The checks run in order and stop at the first failure, each with its own error dialog;
         // a null name gets the same message as a name that is too short.
         if(name == null) { JOptionPane.showMessageDialog(null, "Profile name must have at least three characters", "", 
            JOptionPane.ERROR_MESSAGE); return false; }
         if(name.length() < 3) { JOptionPane.showMessageDialog(null, "Profile name must have at least three characters", 
            "", JOptionPane.ERROR_MESSAGE); return false; }
         // Character rules come from NumberFormatter.isValidName with the two flags as passed
         // here.
         boolean valid = NumberFormatter.isValidName(name, true, false);      
         if(!valid) { JOptionPane.showMessageDialog(null, "Spaces and special characters not allowed", "", 
            JOptionPane.ERROR_MESSAGE); return false; }      
         if(NumberFormatter.startsWithDigit(name)) { JOptionPane.showMessageDialog(null, "Name cannot start with a number", 
            "", JOptionPane.ERROR_MESSAGE); return false; }
         // A name passes only if nothing of that name exists in the folder yet.
         if(!FileUtils.exists(folder + "/" + name)) return true; 
         JOptionPane.showMessageDialog(null, "Profile already exists", "", JOptionPane.ERROR_MESSAGE);
         return false;
        }
      catch(Exception e) 
         { 
          ErrorLogger.log(e); 
          return false;
         }
     }
    
//--------------------------------------------------------------------------------------------------------------------
   
   public String getFolder()
    { return folder; }
   
//--------------------------------------------------------------------------------------------------------------------
   
   public ProfileLine nearestProfile(double x, double y)
     {
      try
        {
         // Keeps the profile whose nearest bin is closest to (x, y); ties keep the earlier
         // profile, and an empty list returns null.
         double closest = 1.0e50;
         ProfileLine nearest = null;
         
         for(ProfileLine profile : profiles)
           {
            double d = profile.distanceToNearestBin(x,y);
            if(d < closest)
              {
               closest = d;
               nearest = profile;
              }
           }
         return nearest;
        }
      catch(Exception e) { ErrorLogger.log(e); return null; }
     }
   
//--------------------------------------------------------------------------------------------------------------------
   
   public ProfileLine findByName(String pname)
     {
      // Joins the name to the folder and matches the full path.
      try
        { return findByPath(folder + "/" + pname); }
      catch(Exception e) { ErrorLogger.log(e); return null; }
     }
   
//--------------------------------------------------------------------------------------------------------------------
   
   public ProfileLine findByPath(String path)
     {
      try
        {
         // Also sets the visible flag, whether or not a match is found.
         visible = true;
         for(ProfileLine profile : profiles)
           if(profile.getProfileDir().equalsIgnoreCase(path)) return profile;
         return null;
        }
      catch(Exception e) { ErrorLogger.log(e); return null; }
     }
   
//--------------------------------------------------------------------------------------------------------------------
   
   public void reload()
     {
      try
        {
         // Marks the layer visible and replaces the whole list.
         visible = true;
         profiles.clear();
         ArrayList<String> items = FileUtils.listDirectories(folder, true);
         for(String item : items)
           {
            // A directory whose ProfileLine constructor throws is skipped silently, so the list
            // can hold fewer entries than there are directories.
            try { profiles.add(new ProfileLine(item)); }
            catch(Exception ignore) { }
           }
        }
      catch(Exception e) { ErrorLogger.log(e); }
     }
   
//--------------------------------------------------------------------------------------------------------------------
   
   @Override
   public void writeCoordinates(Extent arg1, Extent arg2, int arg3) 
     { return; }   
     
//--------------------------------------------------------------------------------------------------------------------
   
   @Override
   public boolean isVisible(int arg3) 
     { return visible; }   
     
//--------------------------------------------------------------------------------------------------------------------
   
   @Override
   public void writeValues(Extent arg0, int arg1) 
     { ; }   
     
//--------------------------------------------------------------------------------------------------------------------
   
   @Override
   public void preparePaint(PaintContext ctx) 
     { ; }   
     
//--------------------------------------------------------------------------------------------------------------------
   
   @Override
   public int getLayer(int arg1) 
     { return 0; }   
     
//--------------------------------------------------------------------------------------------------------------------
   
   @Override
   public void paint(PaintContext ctx, int arg1) 
     {
      try
        {
         // Draws only on pass 0; every other pass returns at once.
         if(ctx.pass != 0) return;
         
         ViewTransform xf = ctx.transform;
         Graphics2D g = ctx.graphics;
         // World coordinates map to the screen as scale*value + offset on each axis.
         double sx = xf.getXScale();
         double ox = xf.getXOffset();
         double sy = xf.getYScale();
         double oy = xf.getYOffset();
         
         for(ProfileLine profile : profiles)
           {
            g.setColor(Color.BLACK);
            g.setStroke(StrokePalette.mediumStroke);
            // Coordinates are truncated to whole pixels, and each profile becomes a straight black
            // line from its start point to its end point.
            int a = (int)(sx*profile.getStartX() + ox);
            int b = (int)(sy*profile.getStartY() + oy);
            int c = (int)(sx*profile.getEndX() + ox);
            int d = (int)(sy*profile.getEndY() + oy);       
            g.drawLine(a,b,c,d);
           }
         
         // Cleared after drawing, so isVisible reports false until reload or findByPath sets it
         // again.
         visible = false;
        }
      catch(Exception e) { ErrorLogger.log(e); }
     }
    
//--------------------------------------------------------------------------------------------------------------------
   
  }
