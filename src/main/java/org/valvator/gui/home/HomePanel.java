/*
 * Builds a scrollable grid that holds one HomeServerPanel for each server the ServersManager
 * singleton returns for the given group. The grid has two rows and as many columns as it needs.
 */
package org.valvator.gui.home;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.valvator.core.MysqlServer;
import org.valvator.core.ServersManager;

public class HomePanel extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
	public HomePanel(String group) {
		super();
		
		MysqlServer[] servers = ServersManager.getInstance().getServersByGroup(group);
		
		JPanel panel= new JPanel();
		
		int lines = 2;
		// Rounds up so that an odd count still fits. For example, 5 servers give ceil(2.5) = 3
		// columns, which is six cells for five panels.
		int columns = (int) Math.ceil(((double)servers.length/lines));
		
		panel.setLayout(new GridLayout(lines,columns));
		
		for (MysqlServer server:servers) {
			JPanel serverPanel = new HomeServerPanel(server);
			panel.add(serverPanel);
		}
				
		this.setLayout(new BorderLayout());
		
		JScrollPane jsp = new JScrollPane(panel);
		
		add(jsp,BorderLayout.CENTER);
		
	}
	
}
