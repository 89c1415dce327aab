import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AudioStreamBufferTest {
    @Test
    void arraysComeOutInTheOrderTheyWentIn() {
        AudioStreamBuffer buffer = new AudioStreamBuffer();
        buffer.modify();
        byte[] a = {1}, b = {2}, c = {3};
        buffer.add(a);
        buffer.add(b);
        buffer.add(c);
        assertSame(a, buffer.getBitStream());
        assertSame(b, buffer.getBitStream());
        assertSame(c, buffer.getBitStream());
    }

    @Test
    void aSlotIsReleasedOnlyOnTheNextTake() throws Exception {
        AudioStreamBuffer buffer = new AudioStreamBuffer();
        buffer.modify();
        byte[][] chunks = new byte[5][1];
        for (byte[] chunk : chunks) buffer.add(chunk);
        assertSame(chunks[0], buffer.getBitStream());
        byte[] extra = {9};
        Thread producer = new Thread(() -> buffer.add(extra));
        producer.start();
        producer.join(300);
        assertTrue(producer.isAlive(), "the slot of the array in use stays held");
        assertSame(chunks[1], buffer.getBitStream());
        producer.join(2000);
        assertFalse(producer.isAlive(), "released by the next take");
        for (int i = 2; i < 5; i++) assertSame(chunks[i], buffer.getBitStream());
        assertSame(extra, buffer.getBitStream());
    }
}
