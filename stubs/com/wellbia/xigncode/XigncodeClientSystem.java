// Stand-in for the anti-cheat SDK's callback type: the three calls that the SDK makes on its host.
package com.wellbia.xigncode;

public class XigncodeClientSystem {
    public interface Callback {
        int SendPacket(byte[] buffer);

        void OnLog(String log);

        void OnHackDetected(int code, String info);
    }
}
