/*
 * Robolectric tests of the SteamVR link. The page passes a pairing JSON to startSteamVr, the app
 * starts SteamVrActivity and a helper process, and replies come back as typed JSON messages that
 * the harness collects in steamVrMessages(). Tests build pairings with pairing(), then poll for
 * the answer, state, log and closed messages by type.
 */
package se.velberel.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SteamVrLinkTest extends AppHarness {
  /**
   * Minimal SDP offer: one send-only H264 video section with mid v, setup actpass and its own ICE
   * ufrag, so changes in the answer are easy to check.
   */
  static final String OFFER = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE v\r\n"
      + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:v\r\na=ice-ufrag:offr\r\n"
      + "a=setup:actpass\r\na=sendonly\r\na=rtpmap:96 H264/90000\r\n";

  static String pairing(String sessionId, String type, String sdp) throws Exception {
    return new JSONObject().put("sessionId", sessionId)
        .put("description", new JSONObject().put("type", type).put("sdp", sdp))
        .put("iceServers", new JSONArray().put(new JSONObject().put("urls", "stun:stun.example:3478")))
        .toString();
  }

  /**
   * Polls until a message of the given type exists and returns the last match in the list at that
   * moment, since each pass overwrites found[0].
   */
  JSONObject awaitMessage(String type) throws Exception {
    JSONObject[] found = new JSONObject[1];
    await(() -> {
      for (JSONObject message : steamVrMessages()) if (message.optString("type").equals(type)) found[0] = message;
      return found[0] != null;
    });
    return found[0];
  }

  @Test
  public void thePagesOfferIsAnsweredByTheHelperAndStopSendsTheLog() throws Exception {
    call("AChatAndroid", "startSteamVr", pairing("session-0001", "offer", OFFER));
    assertEquals(SteamVrActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    JSONObject answer = awaitMessage("answer");
    assertEquals("session-0001", answer.getString("sessionId"));
    String sdp = answer.getJSONObject("description").getString("sdp");
    // The answer keeps the offer's video line and mid, turns actpass into active and sendonly into
    // recvonly, and carries its own ICE ufrag.
    assertTrue(sdp.contains("m=video 9 UDP/TLS/RTP/SAVPF 96\r\n"));
    assertTrue(sdp.contains("a=mid:v\r\n") && sdp.contains("a=setup:active\r\n") && sdp.contains("a=recvonly\r\n"));
    assertFalse(sdp.contains("a=ice-ufrag:offr"));
    awaitMessage("state");

    call("AChatAndroid", "stopSteamVr");
    JSONObject log = awaitMessage("log");
    assertEquals("session-0001", log.getString("sessionId"));
    // The log counts the pairing's one ICE server, and a stop asked for by the page sends no
    // closed message.
    assertTrue(log.getJSONArray("lines").toString().contains("start: 1 ICE-servrar"));
    assertTrue(steamVrMessages().stream().noneMatch(m -> m.optString("type").equals("closed")));
  }

  @Test
  public void anInvalidPairingStartsNothing() throws Exception {
    // A session ID that is too short, a description of type answer, and an SDP just over 64 KiB
    // are each refused before any activity or helper process starts.
    String[] pairings = {pairing("kort", "offer", OFFER), pairing("session-0002", "answer", OFFER),
        pairing("session-0003", "offer", "v=0\r\n" + "a".repeat(64 * 1024))};
    for (String pairing : pairings) {
      call("AChatAndroid", "startSteamVr", pairing);
      assertNull(shadowOf(app).getNextStartedActivity());
      assertNull(ReflectionHelpers.getField(SteamVrLink.get(app), "process"));
    }
  }

  @Test
  public void iceServersAreCleaned() throws Exception {
    JSONArray servers = new JSONArray();
    // Trace: the first server keeps stun:a, turn:b, turns:c and STUN:d. So http is dropped, the
    // scheme check ignores case, and stun:e falls past a cap of four URLs. Its 600-character
    // username is cut to 512.
    servers.put(new JSONObject().put("urls", new JSONArray().put("http://bad.example").put("stun:a").put("turn:b")
        .put("turns:c").put("STUN:d").put("stun:e")).put("username", "u".repeat(600)));
    // The https-only server and the empty one are dropped, and of the ten relays seven fit under
    // the cap of eight servers, with relay0 coming right after the first.
    servers.put(new JSONObject().put("urls", "https://only-bad.example"));
    servers.put(new JSONObject());
    for (int i = 0; i < 10; i++) servers.put(new JSONObject().put("urls", "turn:relay" + i + ".example"));
    JSONArray clean = ReflectionHelpers.callStaticMethod(SteamVrLink.class, "cleanIceServers",
        ClassParameter.from(JSONArray.class, servers));
    assertEquals(8, clean.length());
    assertEquals("[\"stun:a\",\"turn:b\",\"turns:c\",\"STUN:d\"]", clean.getJSONObject(0).getJSONArray("urls").toString());
    assertEquals(512, clean.getJSONObject(0).getString("username").length());
    assertEquals("turn:relay0.example", clean.getJSONObject(1).getJSONArray("urls").getString(0));
  }

  @Test
  public void aHelperThatFailsClosesTheSession() throws Exception {
    // An SDP with no media section makes the helper fail, which closes the session with a message
    // and still sends the log.
    call("AChatAndroid", "startSteamVr", pairing("session-0004", "offer", "v=0\r\ns=-\r\n"));
    JSONObject closed = awaitMessage("closed");
    assertEquals("session-0004", closed.getString("sessionId"));
    assertEquals("Förbindelsen till datorn bröts.", closed.getString("message"));
    awaitMessage("log");
  }
}
