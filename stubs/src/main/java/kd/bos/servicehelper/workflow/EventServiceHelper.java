package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Cosmic platform's event subscription service: each event fired is recorded in {@link #FIRED}. */
public class EventServiceHelper {
	/** Each event fired, as {event number, its JSON}. */
	public static final List<String[]> FIRED = new ArrayList<>();

	public static void triggerEventSubscribe(String eventNumber, String json) {
		FIRED.add(new String[] { eventNumber, json });
	}
}
