/*
 * Every upload returns a Result; a track goes up alone, while cloud logs, waypoints and network
 * flows each go up as a list in one call.
 */
package com.qx.wz.pop.rpc.apiService;

import com.qx.wz.pop.rpc.dto.CloudLog;
import com.qx.wz.pop.rpc.dto.NetworkFlow;
import com.qx.wz.pop.rpc.dto.Track;
import com.qx.wz.pop.rpc.dto.Waypoint;
import com.qx.wz.pop.rpc.result.Result;

import java.util.List;

/**
 * POP API receiving the SDK's telemetry: the track, its waypoints, cloud logs and network flows.
 */
public interface ShadowService {

    Result uploadTrack(Track track);

    Result uploadCloudLogs(List<CloudLog> cloudLogs);

    Result uploadWaypoints(List<Waypoint> waypoints);

    Result uploadNetworkFlows(List<NetworkFlow> networkFlows);
}
