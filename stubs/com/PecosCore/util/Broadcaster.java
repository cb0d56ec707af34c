// Stand-in for the PecosCore library's Broadcaster (the program-wide event bus and the current shot, receiver, trace and bin selection), written from its callers in this program.
package com.PecosCore.util;

import com.PecosCore.Data.Column_Bool;
import com.PecosCore.Data.Column_Long;

import java.util.ArrayList;

public class Broadcaster
{
	public enum BroadcastEvent
	{
		ProjectPolygonModified, ProjectVersionChanged, ColumnsModified, PicksChanged, ShotGeometryChanged,
		ReceiverGeometryChanged, TraceSelected, ShotSelected, ShotKilled, ReceiverSelected, ReceiverKilled,
		ShotPolarityFlipped, ReceiverPolarityFlipped, MoveoutTrendModified, ProfileSemblanceRecomputed,
		PickColumnAdded, OffsetBinSizeChanged, UpdateBranchOptionChanged, TracePolarityFlipped, TomoVNSModelChanged,
		HvaComputed, EikonalModelChanged, Bin3DSelected, TraceTableReloaded, ShotDelayTimeChanged, ReloadAllGathers,
		ReceiverDelayTimeChanged, Rebinned, GliModelChanged, Bin2DSelected
	}

	public interface BroadcastListener
	{
		void onBroadcast(BroadcastEvent event, Object source, Object data);
	}

	protected static final Broadcaster instance = new Broadcaster();
	protected final ArrayList<BroadcastListener> listeners = new ArrayList<BroadcastListener>();

	protected static Object source = null;
	protected static int selectedShotId = -1;
	protected static int selectedReceiverId = -1;
	protected static int bin2D = -1;
	protected static int bin3DInline = -1;
	protected static int bin3DCrossline = -1;
	protected static Column_Long traceIds = null;
	protected static Column_Bool traceFlags = null;
	protected static int traceCount = 0;

	public static Broadcaster getInstance() { return instance; }

	public synchronized void addListener(BroadcastListener listener)
	{
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	public synchronized void removeAllListeners() { listeners.clear(); }

	public static void removeListener(BroadcastListener listener)
	{
		synchronized (instance) { instance.listeners.remove(listener); }
	}

	/** The object that last announced a change. */
	public static void setSource(Object sender) { source = sender; }

	/** Calls every listener with the event, the sender and the sender's data. */
	public static void broadcast(BroadcastEvent event, Object sender, Object data)
	{
		source = sender;
		ArrayList<BroadcastListener> copy;
		synchronized (instance) { copy = new ArrayList<BroadcastListener>(instance.listeners); }
		for (BroadcastListener listener : copy)
		{
			try { listener.onBroadcast(event, sender, data); } catch (Exception e) { ErrorLogger.log(e); }
		}
	}

	public static void selectShot(Object sender, int shotId)
	{
		selectedShotId = shotId;
		broadcast(BroadcastEvent.ShotSelected, sender, shotId);
	}

	public static void selectReceiver(Object sender, int receiverId)
	{
		selectedReceiverId = receiverId;
		broadcast(BroadcastEvent.ReceiverSelected, sender, receiverId);
	}

	public static void notifyTrace(Object sender, int shotId, int receiverId, int inline, int crossline)
	{
		selectedShotId = shotId;
		selectedReceiverId = receiverId;
		broadcast(BroadcastEvent.TraceSelected, sender, null);
	}

	/** The sender saved the picks of the shot (receiver); it broadcasts PicksChanged with their set itself, the data every listener reads. */
	public static void notifyShotPicks(Object sender, int shotId) { source = sender; }

	public static void notifyReceiverPicks(Object sender, int receiverId) { source = sender; }

	public static void broadcastMidpoint(Object sender, int index)
	{
		bin2D = index;
		broadcast(BroadcastEvent.Bin2DSelected, sender, index);
	}

	public static void broadcastMidpointPair(Object sender, int inline, int crossline)
	{
		bin3DInline = inline;
		bin3DCrossline = crossline;
		broadcast(BroadcastEvent.Bin3DSelected, sender, null);
	}

	public static void broadcastReloadAllGathers(Object sender) { broadcast(BroadcastEvent.ReloadAllGathers, sender, null); }

	public static int getSelectedShotId() { return selectedShotId; }

	public static int getSelectedReceiverId() { return selectedReceiverId; }

	public static int getBin2D() { return bin2D; }

	public static int getBin3DInline() { return bin3DInline; }

	public static int getBin3DCrossline() { return bin3DCrossline; }

	/** The traces whose polarity was last flipped: their number, ids and flags. */
	public static int getTraceCount() { return traceCount; }

	public static Column_Long getTraceIds() { return traceIds; }

	public static Column_Bool getTraceFlags() { return traceFlags; }
}
