/*
 * A modal dialog lists chart names as checkboxes, ticks the ones in the previous selection, and
 * lets the user confirm or cancel. Because the dialog is modal, setVisible(true) blocks the caller
 * until a button hides it. The caller then reads hasCancelled and, when that is false,
 * getSelectedCharts. Only the select button copies the ticked boxes into the result set.
 */
package org.valvator.gui.recording;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ChartCoosingDialog extends JDialog implements ActionListener {
	
	private static final long serialVersionUID = 1L;

	private JButton selectButton = new JButton("Plot selected");
	private JButton cancelButton = new JButton("Cancel");
	
	/**
	 * Links each chart name to its checkbox so that the ticked state can be read back by name.
	 */
	private Map<String, JCheckBox> map = new HashMap<String, JCheckBox>();
	
	private Set<String> selectedCharts = new HashSet<String>();
	
	/**
	 * Starts as true, so closing the window without pressing a button counts as a cancel. Only the
	 * select button sets it to false.
	 */
	private boolean hasCancelled = true;

	public ChartCoosingDialog(String[] charts, Set<String> oldSelectedCharts) {
		int width = 200;
		int height = 400;
		
		setModal(true);
		setSize(width, height);
		setResizable(false);
		setIconImage(null);
		setTitle("Choose data to plot");

		Dimension dim = getToolkit().getScreenSize();

		// Centres the fixed 200x400 dialog on the screen.
		setLocation((dim.width - width) / 2,
				(dim.height - height) / 2);

		setLayout(new BorderLayout());

		this.selectButton.addActionListener(this);
		this.cancelButton.addActionListener(this);

		JPanel southPanel = new JPanel();
		southPanel.add(selectButton);
		southPanel.add(cancelButton);

		this.add(southPanel, BorderLayout.SOUTH);
		
		JPanel chartSelection = new JPanel();
		chartSelection.setLayout(new GridLayout(charts.length,1));
		
		for (String chart:charts) {
			JCheckBox box = new JCheckBox(chart);
			if (oldSelectedCharts.contains(chart)) {
				box.setSelected(true);
			}
			chartSelection.add(box);
			this.map.put(chart, box);
		}
		
		this.add(new JScrollPane(chartSelection),BorderLayout.CENTER);
		
	}
	
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == this.selectButton) {
			this.hasCancelled = false;
			this.setSelectedCharts();
			this.setVisible(false);
		} else if (e.getSource() == this.cancelButton) {
			this.setVisible(false);
		}
	}
	
	private void setSelectedCharts() {
		// Clears the set first, so that repeated confirms on the same dialog reflect only the
		// boxes ticked now.
		this.selectedCharts.clear();
		for (String chart:this.map.keySet()) {			
			if (this.map.get(chart).isSelected()) {
				this.selectedCharts.add(chart);
			}
		}
	}
	
	public boolean hasCancelled() {
		return this.hasCancelled;
	}
	
	/**
	 * Returns the internal set itself. It stays empty until the select button is pressed.
	 */
	public Set<String> getSelectedCharts() {
		return this.selectedCharts;
	}

}
