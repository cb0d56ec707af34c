/*
 * Exposes a RefractionModel as a Swing tree. The model is the root, its first child is a
 * SurfaceElevationLookup node, and the layers follow, each layer's children being the labels of
 * its input parameters. Index 0 under the root is always the surface node, so layer i sits at
 * child index i+1 in both getChild and getIndexOfChild.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import java.util.ArrayList;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import com.PecosCore.util.ErrorLogger;

public class ModelTreeModel implements TreeModel
{
  ArrayList<TreeModelListener> treeListeners =  new ArrayList<TreeModelListener>();

  RefractionModel model;
  SurfaceElevationLookup surfaceNode;

  public ModelTreeModel(RefractionModel model)
  {
    try
    {
    this.model = model;
    this.surfaceNode = new SurfaceElevationLookup(this.model);
    }
    catch(Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }


  public RefractionModel getModel() 
  {
    return model;
  }


  @Override
  public Object getRoot()
  {
    return model;
  }

  @Override
  public Object getChild(Object parent, int index)
  {
    if(parent instanceof RefractionModel)
    {
      if(index == 0)
        return surfaceNode;
      return ((RefractionModel) parent).getLayer(index-1);
    }
    else if(parent instanceof Layer)
    {
      Layer layer =  ((Layer) parent);
      // Layer children are the parameters' labels, not the parameter objects; getIndexOfChild
      // accepts either.
      return layer.getParameter(layer.getInputParameters()[index]).getLabel();
    }
    else if(parent instanceof ModelLayer)
      return null;
    return null;
  }

  @Override
  public int getChildCount(Object parent)
  {

      if(parent instanceof RefractionModel)
      {
        RefractionModel model = (RefractionModel) parent;
        // The extra one counts the surface node.
        return model.getLayerCount() + 1;
      }
      else if(parent instanceof Layer)
        return ((Layer) parent).getInputParameters().length;
      else if(parent instanceof ModelLayer)
        return 0;
      else if(parent instanceof LayerLabel)
        return 0;
      return 0;

  }

  @Override
  public boolean isLeaf(Object node)
  {
    // The surface node, ModelLayer, LayerLabel and unknown nodes are leaves; a Layer never is; the
    // root is a leaf only when it has no layers.
    if(node instanceof SurfaceElevationLookup)
      return true;
    
    if(node instanceof RefractionModel)
    {
      RefractionModel model = (RefractionModel) node;
      if(model.getLayerCount() == 0)
        return true;
      else
        return false;
      }
      else if(node instanceof Layer)
        return false;
      else if(node instanceof ModelLayer)
        return true;
      else if(node instanceof LayerLabel)
        return true;

      return true;
  }

  @Override
  public void valueForPathChanged(TreePath path, Object newValue)
  {

  }

  @Override
  public int getIndexOfChild(Object parent, Object child)
  {
    // The surface node is matched before the parent is looked at, so it gets index 0 under any
    // parent.
    if(child instanceof SurfaceElevationLookup )
      return 0;
    
    if(parent instanceof RefractionModel)
    {
      RefractionModel model = (RefractionModel) parent;

      int count =  model.getLayerCount();
      int index;

      for(index = 0;index < count;index++)
      {
        // Matching is by identity, and the result is shifted by one to account for the surface
        // node.
        if(child == model.getLayer(index))
              return index + 1;
      }

      return -1;
    }
    else if(parent instanceof Layer)
    {
      Layer dlayer =  ((Layer) parent);
      LayerAttribute[] list  = dlayer.getInputParameters();
      int count = list.length;
      int index;
      LayerAttribute attribute;

      for(index =0;index < count;index++)
      {
        attribute = list[index];
        if(dlayer.getParameter(attribute) == child)
          return index;
        if(dlayer.getParameter(attribute).getLabel() == child)
          return index;
      }
      return -1;
    }
    else if(parent instanceof ModelLayer)
      return -1;

    return -1;
  }


  @Override
  public void addTreeModelListener(TreeModelListener l)
  {
    treeListeners.add(l);
  }

  @Override
  public void removeTreeModelListener(TreeModelListener l)
  {
    treeListeners.remove(l);
  }
  
  
  
  
}
