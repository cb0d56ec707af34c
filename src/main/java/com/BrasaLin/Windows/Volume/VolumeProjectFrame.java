/*
 * Main window of a volume project, with a navigation tree on the left and a card panel on the
 * right that shows one view at a time. The constructor makes sure the project folder exists,
 * creates the project and builds the tree. rebuildTree clears every card and node, and loadStacks
 * then adds one node per stack folder, each with action children. A press on an action child
 * creates its widget the first time, stores it on the node under a generated card name, and shows
 * that card. Later presses show the stored card again. A right-click on the Stacks node opens a
 * menu whose Add stack item runs the import dialog and then rebuilds the tree.
 */
package com.BrasaLin.Windows.Volume;

import com.PecosCore.Data.ParamFile;
import com.PecosCore.Windows.Shared.LinearLayoutWidget;
import com.PecosCore.util.AppContext;
import com.PecosCore.util.Broadcaster;
import com.PecosCore.util.ErrorLogger;
import com.PecosCore.util.FileUtils;
import com.BrasaLin.Windows.JDBC.TableWrapperWidget;
import com.BrasaLin.Windows.Volume.Import.VolumeStackImportDialog;
import com.BrasaLin.Windows.Volume.Stack.Attributes.VolumeStack_AttributeComputationWidget;
import com.BrasaLin.Windows.Volume.Stack.VolumeStack_SimpleViewerWidget;
import com.BrasaLin.Windows.Volume.Stack.VolumeStack_SingleTraceAnalysisWidget;
import com.BrasaLin.database.Database;
import com.BrasaLin.project2.Project;
import com.BrasaLin.project2.Survey;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.VolumeSource;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class VolumeProjectFrame extends JFrame implements Broadcaster.BroadcastListener, ActionListener, MouseListener
{
    /**
     * Each value tells mousePressed what a node does. Only SWFT, ViewStackTraceTable,
     * ViewStackProfile and ComputeAttributes open a view, and only StackContainer opens the popup.
     */
    protected enum NodeType
    {
        Root,
        StackContainer,
        Stack,
        ViewStackProfile,
        ViewStackTraceTable,
        ComputeAttributes,
        ViewAttributes,
        SWFT
    }

    /**
     * User object of every tree node, and the JTree shows its label through toString. view and
     * cardName start empty and are filled the first time the node is shown, so each node holds at
     * most one widget.
     */
    protected class TreeNodeData
    {
        public NodeType nodeType = NodeType.Root;
        public boolean loaded = false;
        public JComponent view = null;
        public String cardName = "";
        public String label = "Project navigation";
        public String stackName = "";

        public Survey stack;

        public String toString() { return label; }
    }

    protected Timer reloadTimer = new Timer(1000, this);

    protected JPanel cardPanel = new JPanel();
    protected CardLayout cardLayout = new CardLayout();
    /**
     * Source of card names of the form "name_N". Each newly created view gets a different name, so
     * CardLayout never confuses two views.
     */
    protected int nameCounter = 1;

    protected JTree projectTree;
    protected DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
    /**
     * Replaced on every rebuild. loadStacks adds to whatever node this field holds at that moment,
     * so rebuildTree must assign it first.
     */
    protected DefaultMutableTreeNode stacksNode = new DefaultMutableTreeNode();
    protected JButton reloadButton;
    protected JPopupMenu popupMenu;
    protected JMenuItem addStackItem;
    /**
     * Created on the first Add stack and reused after that.
     */
    protected VolumeStackImportDialog importer;

    public VolumeProjectFrame()
    {
        try
        {
            // -------------------------
            // register with broadcaster
            // -------------------------
            Broadcaster.getInstance().addListener(this);

            getContentPane().setLayout(new BorderLayout());

            // ------------------------------------------------
            // split frame down the middle. Tree navigation on
            // left and card layout on the right for loading the
            // various views, one display shown at a time.
            // ------------------------------------------------
            JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            cardPanel.setLayout(cardLayout);

            splitPane.setRightComponent(cardPanel);

            LinearLayoutWidget leftPanel = LinearLayoutWidget.create(3, null);

            reloadButton = leftPanel.addButton("Reload tree", this, 0);

            // A default TreeNodeData gives the root the label "Project navigation".
            rootNode.setUserObject(new TreeNodeData());
            projectTree = new JTree(rootNode);
            projectTree.setRootVisible(true);
            projectTree.addMouseListener(this);
            leftPanel.addComponent(new JScrollPane(projectTree), 10);
            splitPane.setLeftComponent(leftPanel);

            getContentPane().add(splitPane, BorderLayout.CENTER);

            popupMenu = new JPopupMenu();
            addStackItem = new JMenuItem("Add stack");
            addStackItem.addActionListener(this);
            popupMenu.add(addStackItem);

            // The project name comes from the application settings and falls back to "Waha" when
            // none is set.
            String projectName = (String) AppContext.getInstance().settings.get("ProjectName");
            if (projectName == null) projectName = "Waha";
            String prjPath = AppContext.getDefaultPath() + "/" + projectName;
            // When createDirectory reports failure the whole process exits, because there is no
            // project folder to work in.
            if (!FileUtils.createDirectory(prjPath))
            {
                System.exit(0);
            }

            // This must run before rebuildTree, since loadStacks asks the project for its stacks
            // path.
            Project.getInstance().create(projectName);

            setTitle(projectName);
            setSize(1100, 900);
            setLocationRelativeTo(null);
            // This title replaces the one set a few lines above.
            setTitle("Volume project - " + projectName);
            // Closing this window ends the application.
            setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            RefractionProject.getInstance().initialize();
            rebuildTree();
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * Scans the stacks folder of the project. Each subfolder that holds a ProjectDescription.xml
     * becomes a stack. A missing folder or a failed listing leaves the Stacks node empty. For
     * example, a folder "A" with that file gives node "A" with five children: View profiles, View
     * trace table, SWFT, Compute attributes and View attributes.
     */
    protected void loadStacks()
    {
        try
        {
            String path = Project.getInstance().getStacksPath();
            File f = new File(path);
            if (!f.exists()) return;
            File[] files = f.listFiles();
            if (files == null) return;

            ParamFile pf = new ParamFile();

            for (File file : files)
            {
                // Plain files are ignored. Only subfolders can be stacks.
                if (!file.isDirectory()) continue;
                String filePath = file.getAbsolutePath() + "/ProjectDescription.xml";
                if (!FileUtils.fileExists(filePath)) continue; // not proper stack, skip it
                pf.load(filePath);

                // --------------------------------------------------
                // this folder is a proper stack
                // --------------------------------------------------
                Survey stack = new Survey(file.getName());

                TreeNodeData data = new TreeNodeData();
                data.stack = stack;
                data.label = file.getName();
                data.nodeType = NodeType.Stack;
                DefaultMutableTreeNode node = new DefaultMutableTreeNode(data);
                stacksNode.add(node);

                data = new TreeNodeData();
                data.stack = stack;
                data.stackName = file.getName();
                data.label = "View profiles";;
                data.nodeType = NodeType.ViewStackProfile;
                DefaultMutableTreeNode viewNode = new DefaultMutableTreeNode(data);
                node.add(viewNode);

                data = new TreeNodeData();
                data.stack = stack;
                data.stackName = file.getName();
                data.label = "View trace table";;
                data.nodeType = NodeType.ViewStackTraceTable;
                viewNode = new DefaultMutableTreeNode(data);
                node.add(viewNode);

                data = new TreeNodeData();
                data.stack = stack;
                data.stackName = file.getName();
                data.label = "SWFT";;
                data.nodeType = NodeType.SWFT;
                viewNode = new DefaultMutableTreeNode(data);
                node.add(viewNode);

                data = new TreeNodeData();
                data.stack = stack;
                data.stackName = file.getName();
                data.label = "Compute attributes";;
                data.nodeType = NodeType.ComputeAttributes;
                viewNode = new DefaultMutableTreeNode(data);
                node.add(viewNode);

                data = new TreeNodeData();
                data.stack = stack;
                data.stackName = file.getName();
                data.label = "View attributes";
                data.nodeType = NodeType.ViewAttributes;
                viewNode = new DefaultMutableTreeNode(data);
                node.add(viewNode);
            }
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * Rebuilds the tree from disk. All cards are discarded and the new nodes start with no view,
     * so every widget is created again on its next press.
     */
    protected void rebuildTree()
    {
        try
        {
            cardPanel.removeAll();

            rootNode.removeAllChildren();
            // The empty "Primer" card is added first, which makes it the card CardLayout shows
            // until a view is picked.
            cardPanel.add(new JPanel(), "Primer");

            TreeNodeData data = new TreeNodeData();
            data.label = "Stacks";
            data.nodeType = NodeType.StackContainer;
            stacksNode = new DefaultMutableTreeNode("Stacks");
            stacksNode.setUserObject(data);
            rootNode.add(stacksNode);
            loadStacks();

            projectTree.setRootVisible(true);
            // The nodes were changed directly rather than through the model, so the model reload
            // that follows is what makes the tree show the new nodes.
            projectTree.repaint();
            ((DefaultTreeModel)projectTree.getModel()).reload();
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * On the first call, wraps the "Trace" table from the stack's database in a table widget and
     * registers it as a card. For example, with nameCounter at 1 the card is "name_1". Every call
     * then brings that card to the front.
     */
    protected void showTableView(TreeNodeData data)
    {
        try
        {
            if (data.view == null)
            {
                Database db = data.stack.getDatabase();
                data.cardName = "name_" + Integer.toString(nameCounter);
                data.view = new TableWrapperWidget(db, "Trace", VolumeSource.StackTraceTable);
                cardPanel.add(data.view, data.cardName);
                nameCounter++;
            }

            cardLayout.show(cardPanel, data.cardName);
            nameCounter++;
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * Shows the single-trace analysis widget for the stack, created and cached in the same way as
     * showTableView.
     */
    protected void showSingleTraceView(TreeNodeData data)
    {
        try
        {
            if (data.view == null)
            {
                data.cardName = "name_" + Integer.toString(nameCounter);
                data.view = new VolumeStack_SingleTraceAnalysisWidget(data.stack);
                cardPanel.add(data.view, data.cardName);
                nameCounter++;
            }

            cardLayout.show(cardPanel, data.cardName);
            nameCounter++;
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * Shows the simple viewer for the stack. It is created on the first call and reused from the
     * node after that.
     */
    protected void showSimpleViewer(TreeNodeData data)
    {
        try
        {
            if (data.view == null)
            {
                data.cardName = "name_" + Integer.toString(nameCounter);
                data.view = new VolumeStack_SimpleViewerWidget(data.stack);
                cardPanel.add(data.view, data.cardName);
                nameCounter++;
            }

            cardLayout.show(cardPanel, data.cardName);
            nameCounter++;
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    /**
     * Shows the attribute computation widget for the stack, with the same lazy creation and
     * caching.
     */
    protected void showAttributeView(TreeNodeData data)
    {
        try
        {
            if (data.view == null)
            {
                data.cardName = "name_" + Integer.toString(nameCounter);
                data.view = new VolumeStack_AttributeComputationWidget(data.stack);
                cardPanel.add(data.view, data.cardName);
                nameCounter++;
            }

            cardLayout.show(cardPanel, data.cardName);
            nameCounter++;
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }

    public void mouseClicked(MouseEvent e) { }
    public void mouseEntered(MouseEvent e) { }
    public void mouseExited(MouseEvent e) { }
    /**
     * Finds the node under the mouse and acts on it. View nodes react to any mouse button. Only
     * the Stacks container reacts to the popup trigger.
     */
    public void mousePressed(MouseEvent e)
    {
        try
        {
            if (e.getSource() != projectTree) return;
            // A press on empty space below the rows hits no row and is ignored.
            if (projectTree.getRowForLocation(e.getX(), e.getY()) < 0) return;
            TreePath selectedObject = projectTree.getPathForLocation(e.getX(), e.getY());
            if (selectedObject == null) return;
            if (!(selectedObject.getLastPathComponent() instanceof DefaultMutableTreeNode)) return;
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedObject.getLastPathComponent();
            if (!(node.getUserObject() instanceof TreeNodeData)) return;
            TreeNodeData data = (TreeNodeData) node.getUserObject();

            // Each view node returns after its view is shown, so the popup check further down is
            // reached only by the root, Stacks, stack and View attributes nodes.
            if (data.nodeType == NodeType.SWFT)
            {
                showSingleTraceView(data);
                return;
            }

            if (data.nodeType == NodeType.ViewStackTraceTable)
            {
                showTableView(data);
                return;
            }

            if (data.nodeType == NodeType.ViewStackProfile)
            {
                showSimpleViewer(data);
                return;
            }

            if (data.nodeType == NodeType.ComputeAttributes)
            {
                showAttributeView(data);
                return;
            }


            // no popup if not right-click
            if (!e.isPopupTrigger()) return;
            // Only the Stacks container offers Add stack. A right-click on any other node does
            // nothing.
            if (data.nodeType != NodeType.StackContainer) return;

            popupMenu.show(projectTree, e.getX(), e.getY());

        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }
    /**
     * Some platforms report the popup trigger on release instead of on press, so the release is
     * passed on. For a view node this just shows the same cached card again.
     */
    public void mouseReleased(MouseEvent e)
    {
        if (e.isPopupTrigger()) mousePressed(e);
    }

    /**
     * The frame is registered with the broadcaster in the constructor, but every event it receives
     * is ignored here.
     */
    public void onBroadcast(Broadcaster.BroadcastEvent what, Object sender, Object args)
    {

    }

    /**
     * Handles both the Reload tree button and the Add stack menu item. Any other source is
     * ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == reloadButton)
            {
                rebuildTree();
                return;
            }

            if (e.getSource() != addStackItem) return;

            if (importer == null)
            {
                importer = new VolumeStackImportDialog();
            }

            // The tree is rebuilt once showDialog returns, so a newly imported stack folder gets
            // its node.
            importer.showDialog();
            rebuildTree();
        }
        catch (Exception ex) { ErrorLogger.log(ex); }
    }
}
