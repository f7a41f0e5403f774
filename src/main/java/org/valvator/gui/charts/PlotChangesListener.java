/*
 * Callbacks for showing or hiding a server's line and for changing the refresh interval in
 * seconds.
 */
package org.valvator.gui.charts;

import org.valvator.core.MysqlServer;

public interface PlotChangesListener {
	public void onServerSelection(MysqlServer server);
	public void onServerDeselection(MysqlServer server);
	public void onRefreshTimeChange(int refreshSeconds);
}
