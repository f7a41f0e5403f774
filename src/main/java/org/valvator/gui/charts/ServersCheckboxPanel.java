/*
 * Side panel listing one checkbox per server in a scroll pane, with All and None buttons and a
 * refresh-time slider. A plot listener is handed to every checkbox for selection changes and kept
 * here for refresh-time changes. The buttons toggle boxes, whose own item events reach the
 * listeners; releasing the slider notifies the listeners and stores the value in the user
 * settings.
 */
package org.valvator.gui.charts;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.valvator.core.MysqlServer;
import org.valvator.gui.Application;

public class ServersCheckboxPanel extends JPanel implements ActionListener,
		ChangeListener {

	private static final long serialVersionUID = 1L;
	private List<ServerCheckbox> checkboxes = new ArrayList<ServerCheckbox>();
	private List<PlotChangesListener> listeners = new ArrayList<PlotChangesListener>();
	private JButton selectAll = new JButton("All");
	private JButton deselectAll = new JButton("None");
	private JSlider refreshTimeSlider;

	public ServersCheckboxPanel(MysqlServer[] servers, int defaultRefreshTime) {
		JPanel serverListPanel = new JPanel();
		serverListPanel.setLayout(new BoxLayout(serverListPanel,
				BoxLayout.Y_AXIS));
		for (MysqlServer server : servers) {
			ServerCheckbox cbox = new ServerCheckbox(server);
			checkboxes.add(cbox);
			serverListPanel.add(cbox);
		}

		selectAll.addActionListener(this);
		deselectAll.addActionListener(this);

		// Whole seconds from 0 to 15; a defaultRefreshTime outside that range makes JSlider throw
		// IllegalArgumentException.
		refreshTimeSlider = new JSlider(JSlider.HORIZONTAL, 0, 15,
				defaultRefreshTime);
		refreshTimeSlider.setMajorTickSpacing(5);
		refreshTimeSlider.setMinorTickSpacing(1);
		refreshTimeSlider.setPaintTicks(true);
		refreshTimeSlider.setPaintLabels(true);
		refreshTimeSlider.setSnapToTicks(true);
		refreshTimeSlider.addChangeListener(this);

		JLabel refreshLabel = new JLabel("Refresh time");

		JPanel southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(selectAll);
		buttonPanel.add(deselectAll);

		JPanel sliderPanel = new JPanel();
		sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.Y_AXIS));
		sliderPanel.setBorder(BorderFactory
				.createTitledBorder(""));
		sliderPanel.add(refreshLabel);
		sliderPanel.add(refreshTimeSlider);

		southPanel.add(buttonPanel, BorderLayout.CENTER);
		southPanel.add(sliderPanel, BorderLayout.SOUTH);

		setLayout(new BorderLayout());
		JScrollPane jsp = new JScrollPane(serverListPanel);
		jsp.getVerticalScrollBar().setUnitIncrement(5);
		jsp.getHorizontalScrollBar().setUnitIncrement(5);
		add(jsp, BorderLayout.CENTER);
		add(southPanel, BorderLayout.SOUTH);
	}

	public void addPlotChangesListener(PlotChangesListener listener) {
		// Each checkbox holds its own reference to the listener, so selection events go straight
		// from the box without passing through this panel.
		for (ServerCheckbox cbox : checkboxes)
			cbox.addPlotChangesListener(listener);
		listeners.add(listener);
	}

	public void removePlotChangesListener(PlotChangesListener listener) {
		for (ServerCheckbox cbox : checkboxes)
			cbox.removePlotChangesListener(listener);
		listeners.remove(listener);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == selectAll) {
			// Only boxes whose state differs are toggled, and each toggle fires that box's item
			// event, so listeners get one selection call per changed server.
			for (ServerCheckbox cbox : checkboxes)
				if (!cbox.isSelected())
					cbox.setSelected(true);
			return;
		}
		if (e.getSource() == deselectAll) {
			for (ServerCheckbox cbox : checkboxes)
				if (cbox.isSelected())
					cbox.setSelected(false);
			return;
		}

	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// Events during a drag are ignored so listeners and settings see only the value where the
		// thumb is released.
		if (e.getSource() == refreshTimeSlider
				&& !refreshTimeSlider.getValueIsAdjusting()) {
			int refreshtime = refreshTimeSlider.getValue();
			for (PlotChangesListener listener : listeners)
				listener.onRefreshTimeChange(refreshtime);

			// set user settings
			try {
				// Listeners were already notified, so a failed save leaves the new interval in
				// effect and only reports the error.
				Application.setProperty("plotAllServerRefreshSeconds",
						String.valueOf(refreshtime));
			} catch (Exception ex) {
				Application
						.showError("Unable to save refresh time to user settings: "
								+ ex.getMessage());
			}

			return;
		}

	}

}
