/*
 * Shows the processlists that DataRecorder stored for a given moment, one tab per server, or shows
 * a message when none exist. Each stored text is split into lines. The fourth line holds the
 * column headers, separated by double tabs, and the following lines are table rows. A last line
 * that starts with "Plus " is shown as a label under the table instead of as a row. The
 * constructor displays the modal dialog itself.
 */
package org.valvator.gui.recording;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Date;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.valvator.core.DataRecorder;

public class ProcesslistDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	
	private static final int WIDTH = 1000;
	private static final int HEIGHT = 600;

	public ProcesslistDialog(Date d) {		

		Map<String, String> map = DataRecorder.getInstance().getStoredProcesslists(d);
		
		if (map == null) {
			
			// With no stored data the dialog is never made visible, and only this message appears.
			JOptionPane.showMessageDialog(this.getParent(),"No processlists found for " + d);
			
		} else {
		
			setModal(true);
			setIconImage(new ImageIcon(ClassLoader.getSystemResource(
					"resources/icon.gif")).getImage());
			setTitle("Processlists generated on " + d);
			setSize(WIDTH,HEIGHT);
	
			Dimension dim = getToolkit().getScreenSize();
	
			setLocation((dim.width - WIDTH) / 2,
					(dim.height - HEIGHT) / 2);
			
			JTabbedPane tabbed = new JTabbedPane();
			
			for (String server:map.keySet()) {
				
				String processlist = map.get(server);
				
				String lineSeparator = System.getProperty("line.separator");
				
				String[] rows = processlist.split(lineSeparator);
				
				String[] columns = rows[3].split("\t\t");
				
				boolean sleeping = false;
				
				String[][] data = null;
				
				// For example, 10 lines that end with a "Plus " line give 10-5 = 5 data rows
				// (indexes 4 to 8), and the last line goes to the label. Without such a line, 10
				// lines give 6 rows (indexes 4 to 9).
				if (rows[rows.length-1].startsWith("Plus ")) {
					data = new String[rows.length-5][];
					sleeping = true;
				} else {
					data = new String[rows.length-4][];
				}
				
				for (int i=0; i<data.length; i++) {
					data[i] = rows[4+i].split("\t\t");
				}
				
				JPanel process = new JPanel();
				
				process.setLayout(new BorderLayout());
				
				JTable table = new JTable(data,columns);
				
				// Lets the user sort rows by clicking a column header.
				table.setAutoCreateRowSorter(true);
				
				process.add(new JScrollPane(table),BorderLayout.CENTER);
				
				if (sleeping) {
					JLabel sleepLabel = new JLabel(rows[rows.length-1]);
					process.add(sleepLabel,BorderLayout.SOUTH);
				}
				
				tabbed.add(server,process);
				
			}
			
			this.getContentPane().add(tabbed);
			
			this.setVisible(true);
			
		}
		
	}
	
	/**
	 * Prints how many pieces a string joined with the platform line separator gives when it is
	 * split on "\n".
	 */
	public static void main(String[] args) {
		String sep = System.getProperty("line.separator");
		
		String text = "ciao"+sep+"mamma";
		System.out.println(text.split("\n").length);
	}

}
