/*
 * Builds the main window of a deployment console: a tree whose root is a host collection, with
 * hosts, servers and apps below, and under each app its buses, channels, clients and flows, plus a
 * status bar driven by framework task events. The constructor creates the Model and the root host
 * collection before laying out components. It then wires the status bar timers, the tree renderer
 * and the mouse listener, and builds four popup menus whose actions act on the tree's current
 * selection. The on* callbacks post node additions and removals onto the Swing event thread, and
 * TreeRenderer picks each icon from the node's user object type and state at paint time. A
 * popup-trigger click first selects the node under the pointer and then shows the menu for that
 * node's type, so the do* handlers read that same selection.
 */
package com.prilavia.tools;

import com.prilavia.deploy.Model;
import com.prilavia.trace.Tracer;
import com.prilavia.trace.Tracer.Level;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.TaskMonitor;

/**
 * The application's main frame.
 */
public class DeploymentConsoleView extends FrameView {

    /**
     * Each nested action class wraps one popup menu entry. The name handed to AbstractAction
     * becomes the menu item's text, and the action's enabled flag drives the item's enabled state.
     * The serialVersionUID is declared because AbstractAction is Serializable.
     */
    private final class DeploymentDistInstallAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		DeploymentDistInstallAction(String name) {
			super(name);
		}

		@Override
		final public void actionPerformed(ActionEvent event) {
		}
    }

    private final class DeploymentConfigureAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		DeploymentConfigureAction(String name) {
			super(name);
		}

		@Override
		final public void actionPerformed(ActionEvent event) {
		}
    }

    private final class HostDistInstallAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		HostDistInstallAction(String name) {
			super(name);
		}

		@Override
		final public void actionPerformed(ActionEvent event) {
		}
    }

    private final class HostAppDeployAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		HostAppDeployAction(String name) {
			super(name);
		}

		@Override
		final public void actionPerformed(ActionEvent event) {
		}
    }

    private final class HostConfigureAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		HostConfigureAction(String name) {
			super(name);
		}

		@Override
		final public void actionPerformed(ActionEvent event) {
		}
    }

    private final class HostServerStartAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		HostServerStartAction(String name) {
			super(name);
		}

		@Override
		final public void actionPerformed(ActionEvent event) {
		}
    }

    /**
     * The stop, restart and kill actions take no node. Their do* method looks up the tree's
     * current selection, which the right-click that opened the menu has just set.
     */
    private final class ServerStopAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		ServerStopAction(String name) {
			super(name);
		}

		@Override
		final public void actionPerformed(ActionEvent event) {
			doServerStop();
		}
    }

    private final class ServerRestartAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		ServerRestartAction(String name) {
			super(name);
		}

		@Override
		final public void actionPerformed(ActionEvent event) {
			doServerRestart();
		}
    }

    private final class ServerKillAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		ServerKillAction(String name) {
			super(name);
		}

		@Override
		final public void actionPerformed(ActionEvent event) {
			doServerKill();
		}
    }

    private final class ServerConfigureAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		ServerConfigureAction(String name) {
			super(name);
		}

		@Override
		final public void actionPerformed(ActionEvent event) {
		}
    }

    /**
     * Trace watch start and stop delegate in the same way, working on the selected server node.
     */
    private final class ServerTraceWatchStartAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		ServerTraceWatchStartAction(String name) {
			super(name);
		}

		@Override
		final public void actionPerformed(ActionEvent event) {
			doServerTraceWatchStart();
		}
    }

    private final class ServerTraceWatchStopAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		ServerTraceWatchStopAction(String name) {
			super(name);
		}

		@Override
		final public void actionPerformed(ActionEvent event) {
			doServerTraceWatchStop();
		}
    }


	/**
	 * The app actions follow the same pattern. Load, Unload and Stats are the only actions whose
	 * enabled flag updateAppMenuItemEnabledStatus resets before the app menu is shown.
	 */
	private final class AppLoadAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		AppLoadAction(String name) {
			super(name);
		}

		@Override
		final public void actionPerformed(ActionEvent event) {
			doAppLoad();
		}
    }

	private final class AppUnloadAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		AppUnloadAction(String name) {
			super(name);
		}

		@Override
		final public void actionPerformed(ActionEvent event) {
			doAppUnload();
		}
    }

	private final class AppUpgradeAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		AppUpgradeAction(String name) {
			super(name);
		}

		@Override
		final public void actionPerformed(ActionEvent event) {
		}
    }

	private final class AppVersionSwitchAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		AppVersionSwitchAction(String name) {
			super(name);
		}

		@Override
		final public void actionPerformed(ActionEvent event) {
		}
    }
	private final class AppConfigureAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		AppConfigureAction(String name) {
			super(name);
		}

		@Override
		final public void actionPerformed(ActionEvent event) {
		}
    }

	private final class AppStatsAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		AppStatsAction(String name) {
			super(name);
		}

		@Override
		final public void actionPerformed(ActionEvent event) {
			doAppStats();
		}
    }

    /**
     * Draws every tree cell. The text and colours come from the default renderer, and the icon is
     * chosen from the node's user object class and, for apps, buses and servers, from their
     * current state.
     */
    private final class TreeRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		final public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// The superclass call sets the text, the selection colours, the default leaf or folder
			// icon and the enabled flag. Every branch below only overrides that, so a user object
			// matching none of the branches keeps the default icon.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			// The cast requires every node in the tree to be a DefaultMutableTreeNode. The root
			// built in initComponents and every node added by the on* callbacks are.
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object userObject = node.getUserObject();
			if(userObject instanceof DeploymentConsoleHostCollection) {
				setIcon(groupIcon);
			} else if(userObject instanceof DeploymentConsoleHost) {
				setIcon(hostIcon);
			} else if(userObject instanceof DeploymentConsoleServer) {
				// Both icons are set because one renderer instance is reused for every cell.
				// Disabling the label for a server that is not open makes it paint
				// serverDisabledIcon, while an open server shows serverIcon.
				setIcon(serverIcon);
				setDisabledIcon(serverDisabledIcon);
				setEnabled(((DeploymentConsoleServer)userObject).isOpen());
			} else if(userObject instanceof DeploymentConsoleApp) {
				DeploymentConsoleApp app = (DeploymentConsoleApp)userObject;
				// The icon follows the app's state at paint time, so the state-change callbacks
				// only need to refresh the tree. Initialized shares the Loaded icon, and a state
				// with no case keeps the icon set by the superclass.
				switch(app.getState()) {
				case Unloaded:
					setIcon(appUnloadedIcon);
					break;
				case Loaded:
					setIcon(appLoadedIcon);
					break;
				case Started:
					setIcon(appStartedIcon);
					break;
				case Active:
					setIcon(appActiveIcon);
					break;
				case Stopped:
					setIcon(appStoppedIcon);
					break;
				case Initialized:
					setIcon(appLoadedIcon);
					break;
				}
			} else if(userObject instanceof DeploymentConsoleAppBus) {
				DeploymentConsoleAppBus bus = (DeploymentConsoleAppBus)userObject;
				// Each of the four bus states has its own icon, with Created shown as a closed
				// bus.
				switch(bus.getState()) {
				case Created:
					setIcon(busClosedIcon);
					break;
				case Opening:
					setIcon(busOpeningIcon);
					break;
				case Opened:
					setIcon(busOpenedIcon);
					break;
				case Failed:
					setIcon(busFailedIcon);
					break;
				}
			} else if(userObject instanceof DeploymentConsoleAppClient) {
				setIcon(clientIcon);
			} else if(userObject instanceof DeploymentConsoleAppFlow) {
				setIcon(flowIcon);
			} else if(userObject instanceof DeploymentConsoleApp.BusContainer) {
				// The container nodes that group an app's buses, clients and flows are drawn with
				// their text only and no icon.
				setIcon(null);
			} else if(userObject instanceof DeploymentConsoleApp.ClientContainer) {
				setIcon(null);
			} else if(userObject instanceof DeploymentConsoleApp.FlowContainer) {
				setIcon(null);
			}
			return this;
		}
    }

    /**
     * The popup trigger is reported on press on some platforms and on release on others, so both
     * events are routed. The flag tells onTreeMouseEvent whether it may change the selection.
     */
    private final class TreeMouseListener extends MouseAdapter {
    	@Override
    	final public void mousePressed(MouseEvent e) {
    		onTreeMouseEvent(e, true);
    	}
    	@Override
    	final public void mouseReleased(MouseEvent e) {
    		onTreeMouseEvent(e, false);
    	}
    }

    /**
     * The field initialisers, including tracer, run right after super(app), so the tracer is set
     * before the Model is built here. hostCollection must exist before initComponents, which uses
     * it as the tree root. The status labels and progress bar made there must exist before the
     * timers and icons below touch them.
     */
    public DeploymentConsoleView(SingleFrameApplication app) {
        super(app);

		try {
			// Any failure to create the Model aborts the view's construction with an unchecked
			// exception whose message embeds the original exception's toString.
			model = new Model("DeploymentConsole", tracer);
		} catch(Exception e) {
			throw new RuntimeException("Failed to create deployment model object [" + e.toString() + "]");
		}
		hostCollection = new DeploymentConsoleHostCollection(this);

        initComponents();

        // status bar initialization - message timeout, idle icon and busy animation, etc
        ResourceMap resourceMap = getResourceMap();
        // The delay, in milliseconds, for how long a status message stays before the timer clears
        // it.
        int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");
        // A one-shot timer that blanks the status message. The "message" handler restarts it on
        // every new message, so each message stays for the full timeout counted from when it
        // arrived.
        messageTimer = new Timer(messageTimeout, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                statusMessageLabel.setText("");
            }
        });
        messageTimer.setRepeats(false);
        int busyAnimationRate = resourceMap.getInteger("StatusBar.busyAnimationRate");
        // Fills every slot of busyIcons, so with fifteen slots the keys read are
        // StatusBar.busyIcons[0] through StatusBar.busyIcons[14].
        for (int i = 0; i < busyIcons.length; i++) {
            busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");
        }
        busyIconTimer = new Timer(busyAnimationRate, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Steps through the frames cyclically. With fifteen frames, index 14 becomes (14 +
                // 1) % 15 = 0.
                busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
                statusAnimationLabel.setIcon(busyIcons[busyIconIndex]);
            }
        });
        idleIcon = resourceMap.getIcon("StatusBar.idleIcon");
        statusAnimationLabel.setIcon(idleIcon);
        progressBar.setVisible(false);

        // connecting action tasks to status bar via TaskMonitor
        TaskMonitor taskMonitor = new TaskMonitor(getApplication().getContext());
        // Maps task lifecycle events to the status bar. "started" begins the animation and shows
        // an indeterminate bar, "done" resets everything, "message" shows text and "progress"
        // switches the bar to a determinate value.
        taskMonitor.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("started".equals(propertyName)) {
                    // A further "started" event while the animation is already running leaves the
                    // current frame alone instead of jumping back to frame 0.
                    if (!busyIconTimer.isRunning()) {
                        statusAnimationLabel.setIcon(busyIcons[0]);
                        busyIconIndex = 0;
                        busyIconTimer.start();
                    }
                    // Until a progress value arrives, the bar only shows that work is going on.
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(true);
                } else if ("done".equals(propertyName)) {
                    busyIconTimer.stop();
                    statusAnimationLabel.setIcon(idleIcon);
                    progressBar.setVisible(false);
                    // The reset to 0 keeps the next task's bar from starting at the previous
                    // task's value.
                    progressBar.setValue(0);
                } else if ("message".equals(propertyName)) {
                    String text = (String)(evt.getNewValue());
                    // A null message clears the label. Any message, null included, restarts the
                    // clear timer.
                    statusMessageLabel.setText((text == null) ? "" : text);
                    messageTimer.restart();
                } else if ("progress".equals(propertyName)) {
                    // Progress arrives boxed as an Integer and is unboxed here. A value of 40
                    // fills 40 of the bar's default 0 to 100 range.
                    int value = (Integer)(evt.getNewValue());
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(value);
                }
            }
        });

    	// The renderer and the listener read the icon fields and menus assigned later in this
    	// constructor, but only when a cell is painted or the mouse is clicked.
    	tree.setCellRenderer(new TreeRenderer());
    	tree.addMouseListener(new TreeMouseListener());

    	//
    	// Deployment menu
    	//

    	deploymentMenu = new JMenu("Deployment");
    	// These menus are not placed on the menu bar. showPopupMenu shows their popup menus
    	// directly over the tree. Each item is built from its action, so toggling an action's
    	// enabled flag also toggles the item.
    	deploymentMenu.setFont(resourceMap.getFont("deploymentMenu.font"));

    	deploymentDistInstallAction = new DeploymentDistInstallAction("Install Distribution...");
    	deploymentDistInstallMenuItem = new JMenuItem(deploymentDistInstallAction);
    	deploymentDistInstallMenuItem.setFont(resourceMap.getFont("deploymentMenu.font"));
    	deploymentDistInstallMenuItem.setToolTipText("Push a Raven distribution on all hosts in this application group");
    	deploymentMenu.add(deploymentDistInstallMenuItem);

    	deploymentConfigureAction = new DeploymentConfigureAction("Configure...");
    	deploymentConfigureMenuItem = new JMenuItem(deploymentConfigureAction);
    	deploymentConfigureMenuItem.setFont(resourceMap.getFont("deploymentMenu.font"));
    	deploymentConfigureMenuItem.setToolTipText("Manage this application group's configuration");
    	deploymentMenu.add(deploymentConfigureMenuItem);

    	//
    	// Host menu
    	//

    	hostMenu = new JMenu("Host");
    	// The host menu is shown for host nodes, and its separators split it into distribution and
    	// deploy, configuration, and server start groups.
    	hostMenu.setFont(resourceMap.getFont("hostMenu.font"));

    	hostDistInstallAction = new HostDistInstallAction("Install Distribution...");
    	hostDistInstallMenuItem = new JMenuItem(hostDistInstallAction);
    	hostDistInstallMenuItem.setFont(resourceMap.getFont("hostMenu.font"));
    	hostDistInstallMenuItem.setToolTipText("Push a Raven distribution on this host");
    	hostMenu.add(hostDistInstallMenuItem);

    	hostAppDeployAction = new HostAppDeployAction("Deploy Application...");
    	hostAppDeployMenuItem = new JMenuItem(hostAppDeployAction);
    	hostAppDeployMenuItem.setFont(resourceMap.getFont("hostMenu.font"));
    	hostAppDeployMenuItem.setToolTipText("Deploy an application to this host");
    	hostMenu.add(hostAppDeployMenuItem);

    	hostMenu.addSeparator();

    	hostConfigureAction = new HostConfigureAction("Configure...");
    	hostConfigureMenuItem = new JMenuItem(hostConfigureAction);
    	hostConfigureMenuItem.setFont(resourceMap.getFont("hostMenu.font"));
    	hostConfigureMenuItem.setToolTipText("Manage this host's configuration");
    	hostMenu.add(hostConfigureMenuItem);

    	hostMenu.addSeparator();

    	hostServerStartAction = new HostServerStartAction("Start New Server...");
    	hostServerStartMenuItem = new JMenuItem(hostServerStartAction);
    	hostServerStartMenuItem.setFont(resourceMap.getFont("hostMenu.font"));
    	hostServerStartMenuItem.setToolTipText("Start a new server on this host");
    	hostMenu.add(hostServerStartMenuItem);

    	//
    	// Server menu
    	//

    	serverMenu = new JMenu("Server");
    	// The server menu is shown only for servers that are open. Its separators group process
    	// control, configuration and trace watching.
    	serverMenu.setFont(resourceMap.getFont("serverMenu.font"));

    	serverStopAction = new ServerStopAction("Stop");
    	serverStopMenuItem = new JMenuItem(serverStopAction);
    	serverStopMenuItem.setFont(resourceMap.getFont("serverMenu.font"));
    	serverStopMenuItem.setToolTipText("Stop this server");
    	serverMenu.add(serverStopMenuItem);

    	serverRestartAction = new ServerRestartAction("Restart");
    	serverRestartMenuItem = new JMenuItem(serverRestartAction);
    	serverRestartMenuItem.setFont(resourceMap.getFont("serverMenu.font"));
    	serverRestartMenuItem.setToolTipText("Restart this server");
    	serverMenu.add(serverRestartMenuItem);

    	serverKillAction = new ServerKillAction("Kill");
    	serverKillMenuItem = new JMenuItem(serverKillAction);
    	// Kill uses its own font key, serverMenuKill.font, instead of the font key shared by the
    	// other server items.
    	serverKillMenuItem.setFont(resourceMap.getFont("serverMenuKill.font"));
    	serverKillMenuItem.setToolTipText("Kill (ungracefully terminate) this server");
    	serverMenu.add(serverKillMenuItem);

    	serverMenu.addSeparator();

    	serverConfigureAction = new ServerConfigureAction("Configure...");
    	serverConfigureMenuItem = new JMenuItem(serverConfigureAction);
    	serverConfigureMenuItem.setFont(resourceMap.getFont("serverMenu.font"));
    	serverConfigureMenuItem.setToolTipText("Manage this server's configuration");
    	serverMenu.add(serverConfigureMenuItem);

    	serverMenu.addSeparator();

    	serverTraceWatchStartAction = new ServerTraceWatchStartAction("Start Trace Watch...");
    	serverTraceWatchStartMenuItem = new JMenuItem(serverTraceWatchStartAction);
    	serverTraceWatchStartMenuItem.setFont(resourceMap.getFont("serverMenu.font"));
    	serverTraceWatchStartMenuItem.setToolTipText("Start watching this server's trace log on this console");
    	serverMenu.add(serverTraceWatchStartMenuItem);

    	serverTraceWatchStopAction = new ServerTraceWatchStopAction("Stop Trace Watch...");
    	serverTraceWatchStopMenuItem = new JMenuItem(serverTraceWatchStopAction);
    	serverTraceWatchStopMenuItem.setFont(resourceMap.getFont("serverMenu.font"));
    	serverTraceWatchStopMenuItem.setToolTipText("Stop watching this server's trace log on this console");
    	serverMenu.add(serverTraceWatchStopMenuItem);

    	//
    	// App menu
    	//
    	appMenu = new JMenu("App");
    	// The enabled flags of Load, Unload and Stats in this menu are recomputed each time the
    	// menu is shown for an app node.
    	appMenu.setFont(resourceMap.getFont("appMenu.font"));

    	appLoadAction = new AppLoadAction("Load");
    	appLoadMenuItem = new JMenuItem(appLoadAction);
    	appLoadMenuItem.setFont(resourceMap.getFont("appMenu.font"));
    	appLoadMenuItem.setToolTipText("Load (start) this app");
    	appMenu.add(appLoadMenuItem);

    	appUnloadAction = new AppUnloadAction("Unload");
    	appUnloadMenuItem = new JMenuItem(appUnloadAction);
    	appUnloadMenuItem.setFont(resourceMap.getFont("appMenu.font"));
    	appUnloadMenuItem.setToolTipText("Unload (stop) this app");
    	appMenu.add(appUnloadMenuItem);

    	appMenu.addSeparator();

    	appUpgradeAction = new AppUpgradeAction("Upgrade...");
    	appUpgradeMenuItem = new JMenuItem(appUpgradeAction);
    	appUpgradeMenuItem.setFont(resourceMap.getFont("appMenu.font"));
    	appUpgradeMenuItem.setToolTipText("Install a new version of this app's deployment bundle");
    	appMenu.add(appUpgradeMenuItem);

    	appVersionSwitchAction = new AppVersionSwitchAction("Change Install Version...");
    	appVersionSwitchMenuItem = new JMenuItem(appVersionSwitchAction);
    	appVersionSwitchMenuItem.setFont(resourceMap.getFont("appMenu.font"));
    	appVersionSwitchMenuItem.setToolTipText("Change the operating version of this app's deployment bundle");
    	appMenu.add(appVersionSwitchMenuItem);

    	appMenu.addSeparator();

    	appConfigureAction = new AppConfigureAction("Configure...");
    	appConfigureMenuItem = new JMenuItem(appConfigureAction);
    	appConfigureMenuItem.setFont(resourceMap.getFont("appMenu.font"));
    	appConfigureMenuItem.setToolTipText("Manage this app's configuration");
    	appMenu.add(appConfigureMenuItem);

    	appMenu.addSeparator();

    	appStatsAction = new AppStatsAction("Stats...");
    	appStatsMenuItem = new JMenuItem(appStatsAction);
    	appStatsMenuItem.setFont(resourceMap.getFont("appMenu.font"));
    	appStatsMenuItem.setToolTipText("Watch this app's statistics");
    	appMenu.add(appStatsMenuItem);

    	//
    	// Icons
    	//

    	this.groupIcon = resourceMap.getIcon("Tree.groupIcon");
    	// The icons are final fields, so each one must be assigned in this constructor.
    	// TreeRenderer reads them whenever a cell is painted.
    	this.hostIcon = resourceMap.getIcon("Tree.hostIcon");
    	this.serverIcon = resourceMap.getIcon("Tree.serverIcon");
    	this.serverDisabledIcon = resourceMap.getIcon("Tree.serverDisabledIcon");
    	this.appUnloadedIcon = resourceMap.getIcon("Tree.appUnloadedIcon");
    	this.appLoadedIcon = resourceMap.getIcon("Tree.appLoadedIcon");
    	this.appStartedIcon = resourceMap.getIcon("Tree.appStartedIcon");
    	this.appActiveIcon = resourceMap.getIcon("Tree.appActiveIcon");
    	this.appStoppedIcon = resourceMap.getIcon("Tree.appStoppedIcon");
    	this.busClosedIcon = resourceMap.getIcon("Tree.busClosedIcon");
    	this.busOpeningIcon = resourceMap.getIcon("Tree.busOpeningIcon");
    	this.busOpenedIcon = resourceMap.getIcon("Tree.busOpenedIcon");
    	this.busFailedIcon = resourceMap.getIcon("Tree.busFailedIcon");
    	this.clientIcon = resourceMap.getIcon("Tree.clientIcon");
    	this.flowIcon = resourceMap.getIcon("Tree.flowIcon");
    }

    /**
     * Builds the message from what plus the exception's message, falling back to toString when
     * that message is null, and shows it in a modal error dialog over the main frame. For example,
     * what "Error encountered while stopping server 'a'" with an exception whose message is
     * "refused" gives "Error encountered while stopping server 'a' [refused]". The text is also
     * returned, though the callers here ignore it.
     */
    final private String onError(String what, Throwable e) {
    	if(tracer.debug) tracer.log("Received ON_ERROR event.", Level.DEBUG);
    	// The null check matters because many exceptions carry no message. Their toString still
    	// gives at least the class name.
    	String msg = what + " [" + (e.getMessage() == null ? e.toString() : e.getMessage()) + "]";
       	JOptionPane.showMessageDialog(
    			DeploymentConsole.getApplication().getMainFrame(),
    			msg,
                "Error",
                JOptionPane.ERROR_MESSAGE
    	);
    	return msg;
    }

    /**
     * Clearing first leaves exactly one selected node, so getLastSelectedPathComponent in the do*
     * handlers returns this node. With show set, the node's ancestors are expanded and the row is
     * scrolled into view.
     */
    final private void select(DefaultMutableTreeNode node, boolean show) {
		TreePath path = new TreePath(node.getPath());
		tree.clearSelection();
		tree.addSelectionPath(path);
		if(show) {
			tree.scrollPathToVisible(path);
			tree.repaint();
		}
	}

	/**
	 * x and y are in the clicked component's coordinates, so the popup appears at the pointer. A
	 * server that is not open matches no branch and gets no menu, only a debug log.
	 */
	final private void showPopupMenu(DefaultMutableTreeNode node, Component component, int x, int y) {
		Object selectedViewObject = node.getUserObject();
		if(selectedViewObject instanceof DeploymentConsoleHostCollection) {
			if(tracer.debug) tracer.log("...node is a host collection node. Showing deployment menu...", Level.DEBUG);
			deploymentMenu.getPopupMenu().show(component, x, y);
		} else if(selectedViewObject instanceof DeploymentConsoleHost) {
			if(tracer.debug) tracer.log("...node is a host node. Showing host menu...", Level.DEBUG);
			hostMenu.getPopupMenu().show(component, x, y);
		} else if(selectedViewObject instanceof DeploymentConsoleServer && ((DeploymentConsoleServer)selectedViewObject).isOpen()) {
			if(tracer.debug) tracer.log("...node is a server node. Showing server menu...", Level.DEBUG);
			serverMenu.getPopupMenu().show(component, x, y);
		} else if(selectedViewObject instanceof DeploymentConsoleApp) {
			if(tracer.debug) tracer.log("...node is a app node. Showing app menu...", Level.DEBUG);
			// The enabled flags must be reset before show, because the same three actions serve
			// every app node and still hold whatever the previously clicked app set.
			updateAppMenuItemEnabledStatus((DeploymentConsoleApp) selectedViewObject);
			appMenu.getPopupMenu().show(component, x, y);
		} else {
			if(tracer.debug) tracer.log("...node is not associated with a popup menu.", Level.DEBUG);
		}
	}

	/**
	 * Enables Load only for Unloaded apps, and Stats for every other listed state. Unload is
	 * enabled for Stopped apps and, in Loaded, Started, Active and Initialized, only when the name
	 * is not "admin" in any letter case. For example, an app named "ADMIN" in Active gets Load
	 * off, Unload off and Stats on, while the same app in Stopped gets Unload on. A state with no
	 * case leaves the flags as the last call set them.
	 */
	final private void updateAppMenuItemEnabledStatus(DeploymentConsoleApp app) {
		final boolean isAdmin = app.getName().compareToIgnoreCase("admin") == 0;
		// Writes to standard output on every call, whatever the tracer's debug flag.
		System.out.println("updateAppActionEnabledStatus (app '" + app.getName() + ") isAdmin=" + isAdmin);
		switch(app.getState()) {
		case Unloaded:
			appLoadAction.setEnabled(true);
			appUnloadAction.setEnabled(false);
			appStatsAction.setEnabled(false);
			break;
		case Loaded:
			appLoadAction.setEnabled(false);
			appUnloadAction.setEnabled(!isAdmin);
			appStatsAction.setEnabled(true);
			break;
		case Started:
			appLoadAction.setEnabled(false);
			appUnloadAction.setEnabled(!isAdmin);
			appStatsAction.setEnabled(true);
			break;
		case Active:
			appLoadAction.setEnabled(false);
			appUnloadAction.setEnabled(!isAdmin);
			appStatsAction.setEnabled(true);
			break;
		case Stopped:
			appLoadAction.setEnabled(false);
			appUnloadAction.setEnabled(true);
			appStatsAction.setEnabled(true);
			break;
		case Initialized:
			appLoadAction.setEnabled(false);
			appUnloadAction.setEnabled(!isAdmin);
			appStatsAction.setEnabled(true);
			break;
		}
	}

	/**
	 * Both press and release come here. A click on empty space gives a null path and does nothing,
	 * leaving the selection as it was.
	 */
	final private void onTreeMouseEvent(MouseEvent e, boolean pressed) {
    	TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if(path != null) {
			if(pressed) {
				// Selecting before the trigger check means that, on platforms that trigger on
				// press, the menu targets the node just clicked.
				select((DefaultMutableTreeNode) path.getLastPathComponent(), true);
			}
			// The node is read back from the selection. On release this is the node selected by
			// the earlier press, not necessarily the node under the release point.
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
			if(node != null) {
				if(pressed) {
					if(tracer.debug) tracer.log("Received ON_TREE_MOUSE_PRESS event (node='" + node + "')", Level.DEBUG);
				} else {
					if(tracer.debug) tracer.log("Received ON_TREE_MOUSE_RELEASE event (node='" + node + "')", Level.DEBUG);
				}
				// A plain left click still selects the node on press but shows no menu.
				if(e.isPopupTrigger()) {
					showPopupMenu(node, e.getComponent(), e.getX(), e.getY());
				} else {
					if(tracer.debug) tracer.log("...event is not a popup trigger. Nothing to be done.", Level.DEBUG);
				}
			}
		}
    }

	/**
	 * Works on the tree's current selection, not on an argument. With no selection nothing
	 * happens, and a non-server selection only logs a warning. The stop runs only after the user
	 * answers Yes. Any Throwable, Errors included, is reported through onError, so nothing escapes
	 * into the Swing event dispatch.
	 */
	final private void doServerStop() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		if(node != null) {
			if(node.getUserObject() instanceof DeploymentConsoleServer) {
				DeploymentConsoleServer server = (DeploymentConsoleServer)node.getUserObject();
				if(JOptionPane.showConfirmDialog(
		        		DeploymentConsole.getApplication().getMainFrame(),
		                "Are you sure you want to stop server '" + server.getName() + "'?",
		                "Confirm Server Stop",
		                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION
				) {
					try {
						server.stop();
					} catch(Throwable e) {
						onError("Error encountered while stopping server '" + server.getName() + "'", e);
					}
				}
			} else {
		    	tracer.log("Received server stop request on a non-server node [" + node.getUserObject().getClass().getName() + "]", Level.WARNING);
		    }
		}
	}

	/**
	 * Follows the same selection, confirmation and error path as doServerStop, calling restart on
	 * the server instead.
	 */
	final private void doServerRestart() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		if(node != null) {
			if(node.getUserObject() instanceof DeploymentConsoleServer) {
				DeploymentConsoleServer server = (DeploymentConsoleServer)node.getUserObject();
				if(JOptionPane.showConfirmDialog(
		        		DeploymentConsole.getApplication().getMainFrame(),
		                "Are you sure you want to restart server '" + server.getName() + "'?",
		                "Confirm Server Restart",
		                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION
				) {
					try {
						server.restart();
					} catch(Throwable e) {
						onError("Error encountered while restarting server '" + server.getName() + "'", e);
					}
				}
			} else {
		    	tracer.log("Received server restart request on a non-server node [" + node.getUserObject().getClass().getName() + "]", Level.WARNING);
		    }
		}
	}

	/**
	 * Follows the same selection, confirmation and error path as doServerStop, calling kill, which
	 * the menu tooltip describes as ungraceful termination.
	 */
	final private void doServerKill() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		if(node != null) {
			if(node.getUserObject() instanceof DeploymentConsoleServer) {
				DeploymentConsoleServer server = (DeploymentConsoleServer)node.getUserObject();
				if(JOptionPane.showConfirmDialog(
		        		DeploymentConsole.getApplication().getMainFrame(),
		                "Are you sure you want to kill server '" + server.getName() + "'?",
		                "Confirm Server Kill",
		                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION
				) {
					try {
						server.kill();
					} catch(Throwable e) {
						onError("Error encountered while killing server '" + server.getName() + "'", e);
					}
				}
			} else {
		    	tracer.log("Received server kill request on a non-server node [" + node.getUserObject().getClass().getName() + "]", Level.WARNING);
		    }
		}
	}

	/**
	 * Unlike stop, restart and kill, starting a trace watch asks for no confirmation. A failure is
	 * reported with the bare prefix "Error", so the dialog reads like "Error [reason]".
	 */
	final private void doServerTraceWatchStart() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		if(node != null) {
			if(node.getUserObject() instanceof DeploymentConsoleServer) {
				DeploymentConsoleServer server = (DeploymentConsoleServer)node.getUserObject();
				try {
					server.startTraceWatch();
				} catch(Throwable e) {
					onError("Error", e);
				}
			} else {
		    	tracer.log("Received request to start a trace watch on a non-server node [" + node.getUserObject().getClass().getName() + "]", Level.WARNING);
		    }
		}
	}

	/**
	 * Mirrors doServerTraceWatchStart, calling stopTraceWatch on the selected server.
	 */
	final private void doServerTraceWatchStop() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		if(node != null) {
			if(node.getUserObject() instanceof DeploymentConsoleServer) {
				DeploymentConsoleServer server = (DeploymentConsoleServer)node.getUserObject();
				try {
					server.stopTraceWatch();
				} catch(Throwable e) {
					onError("Error", e);
				}
			} else {
		    	tracer.log("Received request to stop a trace watch on a non-server node [" + node.getUserObject().getClass().getName() + "]", Level.WARNING);
		    }
		}
	}

	/**
	 * Loading runs at once without a confirmation dialog, unlike unloading. The Load item is
	 * enabled only when the app's state is Unloaded.
	 */
	final private void doAppLoad() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		if(node != null) {
			if(node.getUserObject() instanceof DeploymentConsoleApp) {
				DeploymentConsoleApp app = (DeploymentConsoleApp)node.getUserObject();
				try {
					app.load();
				} catch(Throwable e) {
					onError("Error encountered while loading app '" + app.getName() + "'", e);
				}
			} else {
		    	tracer.log("Received app load request on a non-app node [" + node.getUserObject().getClass().getName() + "]", Level.WARNING);
		    }
		}
	}

	/**
	 * Unloading asks for confirmation first. Failures from unload are reported through onError
	 * with the app's name in the message.
	 */
	final private void doAppUnload() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		if(node != null) {
			if(node.getUserObject() instanceof DeploymentConsoleApp) {
				DeploymentConsoleApp app = (DeploymentConsoleApp)node.getUserObject();
				if(JOptionPane.showConfirmDialog(
		        		DeploymentConsole.getApplication().getMainFrame(),
		                "Are you sure you want to unload app '" + app.getName() + "'?",
		                "Confirm App Unload",
		                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION
				) {
					try {
						app.unload();
					} catch(Throwable e) {
						onError("Error encountered while unloading app '" + app.getName() + "'", e);
					}
				}
			} else {
		    	tracer.log("Received app load request on a non-app node [" + node.getUserObject().getClass().getName() + "]", Level.WARNING);
		    }
		}
	}

	final private void doAppStats() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		if(node != null) {
			if(node.getUserObject() instanceof DeploymentConsoleApp) {
				DeploymentConsoleApp app = (DeploymentConsoleApp)node.getUserObject();
			} else {
		    	tracer.log("Received app load request on a non-app node [" + node.getUserObject().getClass().getName() + "]", Level.WARNING);
		    }
		}
	}

    /**
     * The framework's Action annotation registers this method under the name showAboutBox in the
     * view's action map. That is how the Help menu's about item finds it in initComponents.
     */
    @org.jdesktop.application.Action
    public void showAboutBox() {
        // The dialog is built once, positioned relative to the main frame, and reused on later
        // calls.
        if (aboutBox == null) {
            JFrame mainFrame = DeploymentConsole.getApplication().getMainFrame();
            aboutBox = new DeploymentConsoleAboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        DeploymentConsole.getApplication().show(aboutBox);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds the window's components. The tree's root is the node returned by
        // hostCollection.setTreeNode, which requires the constructor to have created
        // hostCollection first.
        mainPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        tree = new JTree(hostCollection.setTreeNode(new DefaultMutableTreeNode(hostCollection)));
        menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu();
        JMenuItem exitMenuItem = new JMenuItem();
        JMenu helpMenu = new JMenu();
        JMenuItem aboutMenuItem = new JMenuItem();
        statusPanel = new JPanel();
        JSeparator statusPanelSeparator = new JSeparator();
        statusMessageLabel = new JLabel();
        statusAnimationLabel = new JLabel();
        progressBar = new JProgressBar();

        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setPreferredSize(new Dimension(70, 120));

        jScrollPane1.setName("jScrollPane1"); // NOI18N
        jScrollPane1.setPreferredSize(new Dimension(50, 100));

        tree.setCellRenderer(new TreeRenderer());
        // Fonts and the menu texts below come from keys in this view class's resource map.
        ResourceMap resourceMap = Application.getInstance(DeploymentConsole.class).getContext().getResourceMap(DeploymentConsoleView.class);
        tree.setFont(resourceMap.getFont("tree.font")); // NOI18N
        tree.setName("tree"); // NOI18N
        tree.setPreferredSize(new Dimension(50, 100));
        jScrollPane1.setViewportView(tree);

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        // Horizontally, the scroll pane fills the panel between standard container gaps. It has
        // the default minimum width, a preferred width of 307 and grows without bound.
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 307, Short.MAX_VALUE)
                .addContainerGap())
        );
        // Vertically it does the same, with a preferred height of 573.
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 573, Short.MAX_VALUE)
                .addContainerGap())
        );

        menuBar.setFont(resourceMap.getFont("menuBar.font")); // NOI18N
        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setFont(resourceMap.getFont("fileMenu.font")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        // Menu actions are looked up by name in the framework's action map for this view.
        // showAboutBox comes from this class's annotated method, and quit comes from the
        // application's own actions, reached through the map's parent chain.
        ActionMap actionMap = Application.getInstance(DeploymentConsole.class).getContext().getActionMap(DeploymentConsoleView.class, this);
        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setFont(resourceMap.getFont("exitMenuItem.font")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setFont(resourceMap.getFont("helpMenu.font")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setFont(resourceMap.getFont("aboutMenuItem.font")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        statusPanel.setName("statusPanel"); // NOI18N
        statusPanel.setPreferredSize(new Dimension(70, 28));

        statusPanelSeparator.setName("statusPanelSeparator"); // NOI18N

        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        statusAnimationLabel.setHorizontalAlignment(SwingConstants.LEFT);
        statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N
        progressBar.setPreferredSize(new Dimension(40, 16));

        GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        // Horizontally, the status panel stacks three rows: the message label at the left and the
        // animation label at the right with a growable gap between them, a full-width separator,
        // and the progress bar fixed at 162 pixels wide.
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusMessageLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 307, Short.MAX_VALUE)
                .addComponent(statusAnimationLabel)
                .addContainerGap())
            .addComponent(statusPanelSeparator, GroupLayout.DEFAULT_SIZE, 331, Short.MAX_VALUE)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 162, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(157, Short.MAX_VALUE))
        );
        // Vertically, the 2-pixel separator sits at the top and a flexible gap pushes the labels
        // and progress bar down. They are aligned on their bottom edges 3 pixels above the panel's
        // bottom.
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, statusPanelLayout.createSequentialGroup()
                .addComponent(statusPanelSeparator, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(statusPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(statusPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(statusMessageLabel)
                        .addComponent(statusAnimationLabel))
                    .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(3, 3, 3))
        );

        // Hands the tree panel, menu bar and status panel to FrameView, which installs them in the
        // main frame.
        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens the Model built in the constructor. Because this is separate from construction, the
     * view, tree and menus exist before the model is opened.
     */
    final void open() {
    	model.open();
	}

    final Model getModel() {
    	return this.model;
    }

	/**
	 * Each on* callback posts its tree change to the Swing event thread with invokeLater, so
	 * callers on other threads never touch the tree, and changes are applied in the order they
	 * were posted. A host gets a new node under the root, and the node returned by the host's
	 * setTreeNode is the one added.
	 */
	final void onHostUp(final DeploymentConsoleHost host) {
		SwingUtilities.invokeLater(new Runnable() {
    		final public void run() {
    			hostCollection.getTreeNode().add(host.setTreeNode(new DefaultMutableTreeNode(host)));
    			// The nodes are changed directly rather than through the tree model, which sends
    			// no model events. updateUI rebuilds the tree's UI delegate, so the new structure
    			// is laid out and painted.
    			tree.updateUI();
    		}
    	});
    }

    /**
     * Adds the server under its host's node. The host's node must already be set, so the host's
     * onHostUp has to be posted before this call.
     */
    final void onServerUp(final DeploymentConsoleServer server) {
		SwingUtilities.invokeLater(new Runnable() {
    		final public void run() {
    			server.getHost().getTreeNode().add(server.setTreeNode(new DefaultMutableTreeNode(server)));
    			tree.updateUI();
    		}
    	});
    }

    /**
     * No structure changes here. Refreshing is enough because TreeRenderer reads the server's open
     * flag each time it paints.
     */
    final void onServerStateChange(final DeploymentConsoleServer server) {
		SwingUtilities.invokeLater(new Runnable() {
    		final public void run() {
    			tree.updateUI();
    		}
    	});
    }

    /**
     * Removes the node the server stored when it came up. The server's app, bus, client and flow
     * nodes below it go with it.
     */
    final void onServerDown(final DeploymentConsoleServer server) {
		SwingUtilities.invokeLater(new Runnable() {
    		final public void run() {
    			server.getHost().getTreeNode().remove(server.getTreeNode());
    			tree.updateUI();
    		}
    	});
    }

    /**
     * Adds the app under its server's node, which onServerUp must have set earlier in posting
     * order.
     */
    final void onAppUp(final DeploymentConsoleApp app) {
		SwingUtilities.invokeLater(new Runnable() {
    		final public void run() {
    			app.getServer().getTreeNode().add(app.setTreeNode(new DefaultMutableTreeNode(app)));
    			tree.updateUI();
    		}
    	});
    }

    /**
     * Only the app's icon changes, and the renderer recomputes it from getState during the
     * refresh.
     */
    final void onAppStateChange(final DeploymentConsoleApp app) {
		SwingUtilities.invokeLater(new Runnable() {
    		final public void run() {
    			tree.updateUI();
    		}
    	});
    }

    /**
     * Removes the app's stored node from its server's node, together with its container nodes and
     * everything under them.
     */
    final void onAppDown(final DeploymentConsoleApp app) {
		SwingUtilities.invokeLater(new Runnable() {
    		final public void run() {
    			app.getServer().getTreeNode().remove(app.getTreeNode());
    			tree.updateUI();
    		}
    	});
    }

    /**
     * Buses go under the app's bus container node rather than directly under the app node.
     */
    final void onAppBusUp(final DeploymentConsoleAppBus bus) {
		SwingUtilities.invokeLater(new Runnable() {
    		final public void run() {
    			bus.getApp().getBusContainerTreeNode().add(bus.setTreeNode(new DefaultMutableTreeNode(bus)));
    			tree.updateUI();
    		}
    	});
    }

    /**
     * The refresh lets the renderer pick the closed, opening, opened or failed icon from the bus's
     * current state.
     */
    final void onAppBusStateChange(final DeploymentConsoleAppBus bus) {
		SwingUtilities.invokeLater(new Runnable() {
    		final public void run() {
    			tree.updateUI();
    		}
    	});
    }

    /**
     * Removes the bus's stored node from the app's bus container, along with its channel nodes.
     */
    final void onAppBusDown(final DeploymentConsoleAppBus bus) {
		SwingUtilities.invokeLater(new Runnable() {
    		final public void run() {
    			bus.getApp().getBusContainerTreeNode().remove(bus.getTreeNode());
    			tree.updateUI();
    		}
    	});
    }

    /**
     * Channels go under their bus's own node, so the bus must have come up through onAppBusUp
     * first.
     */
    final void onAppChannelOpened(final DeploymentConsoleAppChannel channel) {
		SwingUtilities.invokeLater(new Runnable() {
    		final public void run() {
    			channel.getBus().getTreeNode().add(channel.setTreeNode(new DefaultMutableTreeNode(channel)));
    			tree.updateUI();
    		}
    	});
    }

    /**
     * Removes the channel's stored node from its bus's node.
     */
    final void onAppChannelClosed(final DeploymentConsoleAppChannel channel) {
		SwingUtilities.invokeLater(new Runnable() {
    		final public void run() {
    			channel.getBus().getTreeNode().remove(channel.getTreeNode());
    			tree.updateUI();
    		}
    	});
    }

    /**
     * Clients go under the app's client container node.
     */
    final void onAppClientConnected(final DeploymentConsoleAppClient client) {
		SwingUtilities.invokeLater(new Runnable() {
    		final public void run() {
    			client.getApp().getClientContainerTreeNode().add(client.setTreeNode(new DefaultMutableTreeNode(client)));
    			tree.updateUI();
    		}
    	});
    }

    /**
     * Removes the client's stored node from the app's client container.
     */
    final void onAppClientDisconnected(final DeploymentConsoleAppClient client) {
		SwingUtilities.invokeLater(new Runnable() {
    		final public void run() {
    			client.getApp().getClientContainerTreeNode().remove(client.getTreeNode());
    			tree.updateUI();
    		}
    	});
    }

    /**
     * Flows go under the app's flow container node and are drawn with flowIcon.
     */
    final void onAppFlowCreated(final DeploymentConsoleAppFlow flow) {
		SwingUtilities.invokeLater(new Runnable() {
    		final public void run() {
    			flow.getApp().getFlowContainerTreeNode().add(flow.setTreeNode(new DefaultMutableTreeNode(flow)));
    			tree.updateUI();
    		}
    	});
    }


    /**
     * The frames of the busy animation, loaded in the constructor. The array length fixes how many
     * frames are loaded and the modulus of the cycle.
     */
    private final Icon[] busyIcons = new Icon[15];
    /**
     * The current animation frame. It is reset to 0 on "started" and kept in 0 to 14 by the modulo
     * step.
     */
    private int busyIconIndex = 0;
    /**
     * Null until the first showAboutBox call, then reused.
     */
    private JDialog aboutBox;
    /**
     * Created in the constructor and opened later through open.
     */
    private Model model;
    /**
     * The root of the tree. Host nodes from onHostUp are added under its node.
     */
    private DeploymentConsoleHostCollection hostCollection;
    /**
     * The tracer shared with DeploymentConsole, assigned before the constructor body runs so that
     * the Model can receive it.
     */
    private Tracer tracer = DeploymentConsole.tracer;
    /**
     * The popup menu for the root host collection node.
     */
    private JMenu deploymentMenu;
    private Action deploymentDistInstallAction ;
    private JMenuItem deploymentDistInstallMenuItem;
    private Action deploymentConfigureAction ;
    private JMenuItem deploymentConfigureMenuItem;
    /**
     * The popup menu for host nodes.
     */
    private JMenu hostMenu;
    private Action hostDistInstallAction ;
    private JMenuItem hostDistInstallMenuItem;
    private Action hostAppDeployAction;
    private JMenuItem hostAppDeployMenuItem;
    private Action hostConfigureAction;
    private JMenuItem hostConfigureMenuItem;
    private Action hostServerStartAction;
    private JMenuItem hostServerStartMenuItem;
    /**
     * The popup menu for server nodes, offered only while the server is open.
     */
    private JMenu serverMenu;
    private Action serverStopAction;
    private JMenuItem serverStopMenuItem;
    private Action serverRestartAction;
    private JMenuItem serverRestartMenuItem;
    private Action serverKillAction;
    private JMenuItem serverKillMenuItem;
    private Action serverConfigureAction;
    private JMenuItem serverConfigureMenuItem;
    private Action serverTraceWatchStartAction ;
    private JMenuItem serverTraceWatchStartMenuItem;
    private Action serverTraceWatchStopAction ;
    private JMenuItem serverTraceWatchStopMenuItem;
    /**
     * The popup menu for app nodes. Its Load, Unload and Stats actions are re-enabled per app
     * before each show.
     */
    private JMenu appMenu;
    private Action appLoadAction;
    private JMenuItem appLoadMenuItem;
    private Action appUnloadAction;
    private JMenuItem appUnloadMenuItem;
    private Action appUpgradeAction;
    private JMenuItem appUpgradeMenuItem;
    private Action appVersionSwitchAction;
    private JMenuItem appVersionSwitchMenuItem;
    private Action appConfigureAction;
    private JMenuItem appConfigureMenuItem;
    private Action appStatsAction;
    private JMenuItem appStatsMenuItem;

    /**
     * Tree icons loaded from the Tree.* resource keys and read by TreeRenderer at paint time.
     */
    private final Icon groupIcon;
    private final Icon hostIcon;
    private final Icon serverIcon;
    /**
     * Shown as the disabled icon, which the renderer uses for servers that are not open.
     */
    private final Icon serverDisabledIcon;
    private final Icon appUnloadedIcon;
    /**
     * Used for both the Loaded and the Initialized app states.
     */
    private final Icon appLoadedIcon;
    private final Icon appStartedIcon;
    private final Icon appActiveIcon;
    private final Icon appStoppedIcon;
    private final Icon busClosedIcon;
    private final Icon busOpeningIcon;
    private final Icon busOpenedIcon;
    private final Icon busFailedIcon;
    private final Icon clientIcon;
    private final Icon flowIcon;

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JScrollPane jScrollPane1;
    private JPanel mainPanel;
    private JMenuBar menuBar;
    private JProgressBar progressBar;
    private JLabel statusAnimationLabel;
    private JLabel statusMessageLabel;
    private JPanel statusPanel;
    /**
     * The tree whose single selected node is the target of every server and app action.
     */
    private JTree tree;
    // End of variables declaration//GEN-END:variables
    private final Timer messageTimer;
    /**
     * A repeating timer that advances the busy animation while a task runs. It is stopped on
     * "done".
     */
    private final Timer busyIconTimer;
    /**
     * The status icon shown whenever no task is running.
     */
    private final Icon idleIcon;
}
