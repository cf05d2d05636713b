package com.prilavia.tools;

import com.prilavia.ci.XRuntime;
import com.prilavia.root.RootConfig;
import com.prilavia.trace.Tracer;

import java.io.File;

import javax.swing.ImageIcon;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class DeploymentConsole extends SingleFrameApplication {

    /**
     * Created once when the class loads, so the console config must be resolvable before the
     * application is launched.
     */
    static final Tracer tracer = RootConfig.ObjectConfig.createTracer(DeploymentConsoleConfig.getConfig());

    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {
        DeploymentConsoleView view = new DeploymentConsoleView(this);
        show(view);
        // The view is shown before open() is called, so anything open() does to the frame happens
        // on a visible window.
        view.open();
    }

    /**
     * Overrides the configureWindow method to set the window icon.
     */
    @Override
    protected void configureWindow(java.awt.Window root) {
        // The icon is loaded from the runtime bin directory; if the file is absent the window
        // simply has no icon image.
        root.setIconImage(new ImageIcon(XRuntime.getBinDirectory() + File.separator + "PrilaviaLogo.gif").getImage());
    }

    /**
     * A convenient static getter for the application instance.
     */
    public static DeploymentConsole getApplication() {
        return Application.getInstance(DeploymentConsole.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        launch(DeploymentConsole.class, args);
    }

}
