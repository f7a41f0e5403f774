/*
 * Plots recorded RRD data as a time-series chart on a black background. Each named file that
 * exists under ./files/<group>/rrd/ becomes one series, built by reading every archive of its
 * "data" datasource. Missing files are skipped, and files that fail to read only print a stack
 * trace, so the chart can hold fewer series than the names given. Clicking the chart turns the
 * click's x position into a time. It then opens a ProcesslistDialog for that time, or warns when
 * DataRecorder has no processlist for it.
 */
package org.valvator.gui.recording;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.swing.JOptionPane;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleEdge;
import org.valvator.core.DataRecorder;
import org.rrd4j.core.Archive;
import org.rrd4j.core.Datasource;
import org.rrd4j.core.Robin;
import org.rrd4j.core.RrdDb;

public class ShowRecordedPanel extends ChartPanel implements ChartMouseListener {

	private static final long serialVersionUID = 1L;

	public ShowRecordedPanel(String[] files, String servergroup) {

		// Starts from an empty time-series chart with a legend and tooltips. Its dataset is
		// replaced below, once the series are built.
		super(ChartFactory.createTimeSeriesChart(null, null, null, null, true, true, false));

		TimeSeriesCollection dataset = new TimeSeriesCollection();

		for (String file : files) {

			String filename = "./files/" + servergroup	+ "/rrd/" + file;

			if (new File(filename).exists()) {

				RrdDb rrdDb = null;

				try {

					// series name is the file name without its 4-character extension
					TimeSeries timeSerie = new TimeSeries(file.substring(0,file.length() - 4));
					
					// The second argument opens the database read-only.
					rrdDb = new RrdDb(filename, true);

					Datasource ds = rrdDb.getDatasource("data");
					
					int arcCount = rrdDb.getArcCount();
					
					for (int i=0; i<arcCount; i++) {
					
						Archive arc = rrdDb.getArchive(i);
	
						Robin robin = arc.getRobin(ds.getDsIndex());
	
						long t1 = arc.getStartTime();
						long step = arc.getArcStep();
						int count = robin.getSize();
	
						for (int j = 0; j < count; j++) {
							
							// Archive times are in seconds, so this multiplies by 1000 to get
							// milliseconds. For example, start 1000, step 60 and j = 2 give (1000
							// + 120) * 1000 = 1120000 ms.
							long timestamp = (t1 + j * step) * 1000;
	
							RegularTimePeriod timePeriod = new Second(new Date(
									timestamp));
	
							// Archives can cover the same seconds. The first archive to reach a
							// second keeps it, because adding a duplicate period to a TimeSeries
							// throws. Unknown (NaN) rows are left out: they would keep the value
							// axis from fitting the data.
							if (timeSerie.getDataItem(timePeriod) == null && !Double.isNaN(robin.getValue(j))) {
								timeSerie.add(timePeriod, (robin.getValue(j)));
							}
						}
					}

					// Reached only when every archive was read, so a file that fails partway adds
					// no series.
					dataset.addSeries(timeSerie);

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Closing in finally releases the file whether or not the read succeeded.
					try {
						if (rrdDb != null) {
							rrdDb.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		JFreeChart chart = this.getChart();
		XYPlot plot = (XYPlot)chart.getPlot();
		plot.setBackgroundPaint(Color.black);
		plot.setDataset(dataset);

		Color gridColor = new Color(0,16,128);
		plot.setDomainGridlinePaint(gridColor);
		plot.setDomainGridlineStroke(new BasicStroke(2.0f));
		plot.setRangeGridlinePaint(gridColor);
		plot.setRangeGridlineStroke(new BasicStroke(2.0f));

		// Makes the chart's outer background match the panel's own colour.
		chart.setBackgroundPaint(this.getBackground());
		
		this.addChartMouseListener(this);
	}
	
	public void chartMouseClicked(ChartMouseEvent event) {
		
		// Converts the mouse's pixel x into a domain value, in milliseconds since the epoch, using
		// the plot area currently on screen.
		double chartX = this.getChart().getXYPlot().getDomainAxis().java2DToValue(event.getTrigger().getX(), this.getScreenDataArea(), RectangleEdge.BOTTOM);
		
		// Uses the exact instant that was clicked, not rounded to a recorded sample. DataRecorder
		// decides whether a processlist matches it.
		Date d = new Date((long)chartX);
		
		if (!DataRecorder.getInstance().processlistExists(d)) {
			
			JOptionPane.showMessageDialog(this,"No processlist stored for " + d,"No processlist",JOptionPane.WARNING_MESSAGE);
			
		} else {
			
			// The dialog's constructor shows it modally, so no reference needs to be kept.
			new ProcesslistDialog(d);
			
		}

	}

	/**
	 * Required by ChartMouseListener. Mouse movement is ignored.
	 */
	public void chartMouseMoved(ChartMouseEvent event) {
	}

}
