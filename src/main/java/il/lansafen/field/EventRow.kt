package il.lansafen.field

import org.json.JSONObject

// A row of the event feed: a day header or an event.
class EventRow(val header: String? = null, val event: JSONObject? = null)
