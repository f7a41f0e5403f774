/*
 * Shows one server as a three-row card and keeps its status row current by registering as that
 * server's status listener.
 */
package org.valvator.gui.home;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.valvator.core.MysqlServer;
import org.valvator.core.ServerStatusListener;

/**
 * Shows a server's name, host:port and status, updated on each status change.
 */
public class HomeServerPanel extends JPanel implements ServerStatusListener {

	private static final long serialVersionUID = 1L;
	private JLabel statusLabel = new JLabel();

	public HomeServerPanel(MysqlServer server) {
		super();
		setLayout(new GridLayout(3, 1));
		setBorder(BorderFactory.createEtchedBorder());
		add(new JLabel(server.getName()));
		add(new JLabel(server.getHost() + ":" + server.getPort()));
		add(statusLabel);
		// The status is shown once before registering, so the label is filled even if no change
		// ever arrives.
		showStatus(server);
		server.addServerStatusListener(this);
	}

	private void showStatus(MysqlServer server) {
		statusLabel.setText("Status: " + server.getStatus());
	}

	@Override
	public void onServerStatusChange(final MysqlServer server) {
		// Called from the server's thread; the label changes on the Swing thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The status is read from the server when this task runs, not when the event
				// fired, so the latest value is what gets shown.
				showStatus(server);
			}
		});
	}

}
