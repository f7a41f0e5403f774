/*
 * Checkbox for one server that turns its selection changes into selection or deselection calls on
 * its registered plot listeners.
 */
package org.valvator.gui.charts;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

import org.valvator.core.MysqlServer;

public class ServerCheckbox extends JCheckBox implements ItemListener {

	private static final long serialVersionUID = 1L;
	private MysqlServer server;
	private List<PlotChangesListener> listeners = new ArrayList<PlotChangesListener>();
	
	public ServerCheckbox(MysqlServer server) {
		super();
		this.server = server;
		// Selected before the item listener is attached, so construction fires no event and every
		// server starts visible.
		setSelected(true);
		setText(server.getName());
		addItemListener(this);
	}
	
	public void addPlotChangesListener(PlotChangesListener listener){
		listeners.add(listener);
	}
	
	public void removePlotChangesListener(PlotChangesListener listener){
		listeners.remove(listener);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Every state other than SELECTED counts as a deselection; listeners added later only hear
		// changes made after they join.
		for(PlotChangesListener listener: listeners)
			if(e.getStateChange() == ItemEvent.SELECTED)
				listener.onServerSelection(server);
			else
				listener.onServerDeselection(server);					
	}
	
}
