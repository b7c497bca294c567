/*
 * Tests how ProtoCommand converts to and from ProtoPacket messages and raw bytes. The first test
 * builds a command with a member-info payload, adds an extra code and parses the bytes back. The
 * second shows that type 99 drops its payload and blank content in both directions. The third
 * shows that bytes which are not a packet are refused by the parser.
 */
package cn.jpush.im.android.net.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.jpush.im.android.net.protocol.packet.ProtoExtra;
import cn.jpush.im.android.net.protocol.packet.ProtoPacket;
import cn.jpush.im.android.net.protocol.user.ProtoMemberInfo;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtoCommandTest {
    /**
     * A member entry with sequence 7, list type 101, entry type 1, ids 10 and 11 and a JSON
     * nickname. Both conversion tests use it as the payload.
     */
    private final ProtoMemberInfo member = ProtoMemberInfo.newBuilder().setSequence(7).setListType(101).setEntryType(1)
            .addIds(10).addIds(11).setExtra(ByteString.copyFromUtf8("{\"nickname\":\"n\"}")).build();

    @Test
    public void roundTripThroughBytes() throws Exception {
        ProtoPacket packet = new ProtoCommand(13, 42L, "hello", member).toProtobuf();
        // Serialising fills in header version 1 and flags 1.
        assertEquals(1, packet.getHead().getVersion());
        assertEquals(1, packet.getHead().getFlags());
        // Adds extra code 800013 to the body so parsing can expose it through
        // getHeader().getCode().
        ProtoPacket withExtra = packet.toBuilder()
                .setBody(packet.getBody().toBuilder().setExtra(ProtoExtra.newBuilder().setCode(800013))).build();

        ProtoCommand command = new ProtoCommand(withExtra.toByteArray());

        assertEquals(13, command.getType());
        assertEquals(42L, command.getRequestId());
        assertEquals("hello", command.getContent());
        assertEquals(800013, command.getHeader().getCode());
        // With type 13 the member info survives the round trip and compares equal to the original.
        assertEquals(member, command.getPayload());
        assertTrue(command.toString().contains("hello"));
    }

    @Test
    public void unknownTypeCarriesNoPayloadEitherWay() throws Exception {
        // Content of two spaces is not written, so the header content is empty and the body has no
        // member info.
        ProtoPacket packet = new ProtoCommand(99, 1L, "  ", member).toProtobuf();
        assertFalse(packet.getBody().hasMemberInfo());
        assertTrue(packet.getHead().getContent().isEmpty());

        ProtoCommand command = new ProtoCommand(packet.toByteArray());
        assertEquals(99, command.getType());
        assertNull(command.getPayload());
    }

    @Test(expected = InvalidProtocolBufferException.class)
    public void bytesThatAreNotAPacketThrow() throws Exception {
        // These three bytes do not form a valid packet, so the constructor throws
        // InvalidProtocolBufferException.
        new ProtoCommand(new byte[]{(byte) 0xFF, 1, 2});
    }
}
