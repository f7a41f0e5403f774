/*
 * Plots one line per MySQL server on a shared time chart fed by each server's variable downloads.
 * Each snapshot is reduced by a per-server formula to one value, posted to the Swing thread and
 * stored in that server's series; when both min and max formulas are set they widen a fixed
 * vertical range instead of auto-ranging. The series fire no change events, so the chart only
 * redraws when the timer task runs updatePlot, which also trims old points of servers that are not
 * connected. Checkbox and slider events hide or show a series and reschedule the timer.
 */
package org.valvator.gui.charts;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.valvator.core.FormulaParser;
import org.valvator.core.MysqlServer;
import org.valvator.core.ServerStatusListener;
import org.valvator.core.ServerVariablesListener;
import org.valvator.core.bean.ChartBean;
import org.valvator.core.bean.ServerStatus;
import org.valvator.core.bean.ServerVariables;

/*
 * This chart shows the lines for all the
 * servers concurrently. There are no indicators
 * for yellow and red zone.
 */
public class MysqlChartAllServers extends ChartPanel 
	implements ServerVariablesListener , PlotChangesListener, ServerStatusListener{

	private static final long serialVersionUID = 1L;
	private ChartBean bean;
	private Map<MysqlServer, FormulaParser> formulas = new HashMap<MysqlServer, FormulaParser>();
	private Map<MysqlServer, FormulaParser> minFormulas = new HashMap<MysqlServer, FormulaParser>();
	private Map<MysqlServer, FormulaParser> maxFormulas = new HashMap<MysqlServer, FormulaParser>();
	/**
	 * Used both as the prefill count and as each series' maximum item age, which counts seconds
	 * because the series hold Second periods.
	 */
	private static final int NUMBER_OF_DOTS = 450;
	private Map<MysqlServer, TimeSeries> timeSeries = new HashMap<MysqlServer, TimeSeries>();
	/**
	 * A concurrent set lets status callbacks change it while the Swing thread iterates it in
	 * updatePlot.
	 */
	private Set<TimeSeries> notConnectedTimeSeries = ConcurrentHashMap.newKeySet();
	private XYPlot plot;
	private TimeSeriesCollection dataset = new TimeSeriesCollection();
	/**
	 * Starts as an empty range so the first setRange call sets the lower bound; Double.MIN_VALUE
	 * is the smallest positive double, so the first positive max sets the upper one.
	 */
	private double minRange = Double.MAX_VALUE;
	private double maxRange = Double.MIN_VALUE;
	private Timer timer = null;
	private Updater currentUpdater = null;
	
	public MysqlChartAllServers(ChartBean bean, MysqlServer[] servers, int refreshTime){
		super(ChartFactory.createTimeSeriesChart(null, 
				null,
				null,
				null, 
				true,
				true, 
				false));
		this.bean = bean;
		for(MysqlServer server: servers){
			TimeSeries timeSerie = new TimeSeries(server.getName());
			// Kept off so adding points never redraws; repaints come only from updatePlot.
			timeSerie.setNotify(false);
			long now = new Date().getTime();
			// Adds zeros going back in 450 ms steps; Second truncates to whole seconds and
			// addOrUpdate keeps one item per second, so the 450 steps spanning about 202 seconds
			// leave roughly 200 items.
			for(int i = 0; i < NUMBER_OF_DOTS; i++){
				timeSerie.addOrUpdate(
						new Second(new Date(now - (i+1)*NUMBER_OF_DOTS)), 
						0d);
			}
			timeSerie.setMaximumItemAge(NUMBER_OF_DOTS);
			dataset.addSeries(timeSerie);
			timeSeries.put(server, timeSerie);
			
			//save time series in the list of time series to remove
			if(server.getStatus() != ServerStatus.CONNECTED)
				notConnectedTimeSeries.add(timeSerie);
			
			formulas.put(server, new FormulaParser(bean.getFormula()));
			if(bean.getMaxFormula() != null && bean.getMinFormula() != null){
				minFormulas.put(server, new FormulaParser(bean.getMinFormula()));
				maxFormulas.put(server, new FormulaParser(bean.getMaxFormula()));
			}
			server.addServerVariablesListener(this);
			server.addServerStatusListener(this);
		}
		
		JFreeChart chart = getChart();
		plot = chart.getXYPlot();
		plot.setBackgroundPaint(Color.black);
		plot.setDataset(dataset);
		Color gridColor = new Color(0,16, 128);
		plot.setDomainGridlinePaint(gridColor);
		plot.setDomainGridlineStroke(new BasicStroke(2f));
		plot.setRangeGridlinePaint(gridColor);
		plot.setRangeGridlineStroke(new BasicStroke(2f));
		
		if(bean.getMaxFormula() != null && bean.getMinFormula() != null){
			plot.getRangeAxis().setAutoRange(false);
		}
		
		for(int i = 0; i < plot.getSeriesCount(); i++)
			plot.getRenderer().setSeriesStroke(i, new BasicStroke(2f));
		
		chart.setBackgroundPaint(getBackground());
		
		setMouseZoomable(false);
		
		// Daemon timer; refreshTime is in seconds, and 0 or less schedules no task, so nothing
		// triggers redraws.
		timer = new Timer(true);
		//schedule a chart update if needed
		if(refreshTime > 0){
			currentUpdater = new Updater(this);
			timer.schedule(currentUpdater, 0, refreshTime*1000);
		}
	}
	
	/**
	 * Posts the write to the Swing thread so series change only there, beside updatePlot's
	 * pruning; a value for an already stored second replaces it, and an unknown server ends in a
	 * printed exception.
	 */
	public void addDatum(final MysqlServer server, final double value, final Date date) {
		Runnable updateData = new Runnable() {
			public void run() {
				TimeSeries timeSerie = timeSeries.get(server);
				try {
					timeSerie.addOrUpdate(new Second(date), value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		SwingUtilities.invokeLater(updateData);
	}
	
	/**
	 * Only ever widens: with a range of 0 to 100, a call with 10 and 150 keeps 0 and raises the
	 * top to 150, while 10 and 90 changes nothing.
	 */
	public void setRange(double min, double max){
		if (plot != null && (min < minRange || max > maxRange))
        {
            if (min < minRange) minRange = min;
            if (max > maxRange) maxRange = max;
            plot.getRangeAxis().setRange(minRange, maxRange);
        }
	}

	@Override
	public void onServerVariablesDownloaded(ServerVariables vars) {
		// Status variables go in second, so on a shared name the status value wins.
		Map<String,String> values = new HashMap<String,String>();
		if(vars.getServerVariables() != null)
			values.putAll(vars.getServerVariables());
		if(vars.getStatusVariables() != null)
			values.putAll(vars.getStatusVariables());
		
		
		Double datum = formulas.get(vars.getServer()).eval(values);
		if(datum != null){
			addDatum(vars.getServer(), datum, vars.getDate());
		}
		
		if(bean.getMaxFormula() != null && bean.getMinFormula() != null){
			//test the min value
			Double minDatum = minFormulas.get(vars.getServer()).eval(values);
			//test the max value
			Double maxDatum = maxFormulas.get(vars.getServer()).eval(values);
			if(minDatum != null && maxDatum != null)
				setRange(minDatum, maxDatum);
		}
	}

	/**
	 * Called from the timer thread; the pruning and the redraw are posted to the Swing thread, which
	 * also adds and draws the points, and the redraw is skipped while the chart is not on screen.
	 */
	public void updatePlot() {
		Runnable updateData = new Runnable() {
			public void run() {
				//every update we remove the aged datapoints of the servers that are not connected
				long timestamp = new Date().getTime();
				for(TimeSeries ts: notConnectedTimeSeries)
					ts.removeAgedItems(timestamp, false);
				
				if(MysqlChartAllServers.this.isShowing())
					plot.datasetChanged(null);
			}
		};
		SwingUtilities.invokeLater(updateData);	
	}

	@Override
	public void onServerDeselection(MysqlServer server) {
		// The map keeps the series and addDatum keeps filling it, so reselecting shows data
		// gathered while hidden.
		TimeSeries ts = timeSeries.get(server);
		if(ts != null)
			dataset.removeSeries(ts);
	}

	@Override
	public void onServerSelection(MysqlServer server) {
		TimeSeries ts = timeSeries.get(server);
		if(ts != null)
			dataset.addSeries(ts);
		
	}

	@Override
	public void onRefreshTimeChange(int refreshSeconds) {
		// Cancel plus purge clears the old task from the reused timer; the new one starts at once,
		// and 0 leaves none.
		if(currentUpdater != null)
			currentUpdater.cancel();
		timer.purge();
		if(refreshSeconds > 0){
			currentUpdater = new Updater(this);
			timer.schedule(currentUpdater, 0, refreshSeconds*1000);
		}
		
	}
	
	private class Updater extends TimerTask{
		
		private MysqlChartAllServers chart; 
		
		public Updater(MysqlChartAllServers chart){
			this.chart = chart;
			
		}

		@Override
		public void run() {
			chart.updatePlot();
			
		}
		
	}

	@Override
	/*
	 * if the server is connected,
	 * then we must show the data
	 * otherwise we must hide them
	 */
	public void onServerStatusChange(MysqlServer server) {
		// Connected series keep their points as new ones arrive; any other status queues the
		// series for pruning in updatePlot.
		if(server.getStatus() == ServerStatus.CONNECTED){
			TimeSeries ts = timeSeries.get(server);
			//remove the ts from the not connected list
			if(ts != null)
				notConnectedTimeSeries.remove(ts);
		}else{
			TimeSeries ts = timeSeries.get(server);
			if(ts != null)
				notConnectedTimeSeries.add(ts);
		}
		
	}


}
