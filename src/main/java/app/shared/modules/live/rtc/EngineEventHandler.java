package app.shared.modules.live.rtc;

import io.agora.rtc.IRtcEngineEventHandler;

/** The engine handler of the host's camera preview, which needs no channel callbacks. */
public class EngineEventHandler extends IRtcEngineEventHandler {
}
