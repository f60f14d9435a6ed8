package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for the Cosmic platform's service flows (integration flows of other apps): each start is recorded in {@link #STARTED}. */
public class ServiceFlowServiceHelper {
	/** Each flow started, as {flow number, its variables}. */
	public static final List<Object[]> STARTED = new ArrayList<>();

	public static void start(String flowNumber, Map<String, Object> variables) {
		STARTED.add(new Object[] { flowNumber, variables });
	}
}
