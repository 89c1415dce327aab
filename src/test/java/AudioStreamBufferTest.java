/*
 * Checks AudioStreamBuffer as a queue of byte arrays between a producer that calls add and a
 * consumer that calls getBitStream. The tests run add on a separate thread and use a timed join to
 * see whether it is still blocked. They show that arrays come out in the order they went in, and
 * that five arrays fill the buffer. They also show that a taken array keeps its slot until the
 * next take, that two buffers don't share places, and that modify empties the buffer and wakes a
 * blocked add.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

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
        // Five one-byte arrays fill the buffer; the last test shows that a sixth add blocks after
        // five.
        byte[][] chunks = new byte[5][1];
        for (byte[] chunk : chunks) buffer.add(chunk);
        assertSame(chunks[0], buffer.getBitStream());
        byte[] extra = {9};
        Thread producer = new Thread(() -> buffer.add(extra));
        producer.start();
        // If the thread is still alive after this 300 ms join, add is still blocked: chunks[0] was
        // taken but its slot is not yet free.
        producer.join(300);
        assertTrue(producer.isAlive(), "the slot of the array in use stays held");
        assertSame(chunks[1], buffer.getBitStream());
        // The second take has just freed chunks[0]'s slot, so the blocked add can finish within 2
        // s.
        producer.join(2000);
        assertFalse(producer.isAlive(), "released by the next take");
        for (int i = 2; i < 5; i++) assertSame(chunks[i], buffer.getBitStream());
        // extra comes out after chunks[2] to chunks[4], so the freed slot's array is queued behind
        // the arrays already held.
        assertSame(extra, buffer.getBitStream());
    }

    @Test
    void twoBuffersKeepTheirOwnPlaces() {
        AudioStreamBuffer one = new AudioStreamBuffer(), two = new AudioStreamBuffer();
        byte[] a = {1}, b = {2};
        one.add(a);
        two.add(b);
        // A getBitStream that waited on a place shared with the other buffer would hang, and the
        // timeout turns that into a failure; two's array must come out even though one was filled
        // first.
        assertTimeoutPreemptively(Duration.ofSeconds(2), () -> assertSame(b, two.getBitStream()));
        assertSame(a, one.getBitStream());
    }

    @Test
    void aResetWakesTheProducerWaitingForASlot() throws Exception {
        AudioStreamBuffer buffer = new AudioStreamBuffer();
        for (int i = 0; i < 5; i++) buffer.add(new byte[1]);
        byte[] extra = {9};
        Thread producer = new Thread(() -> buffer.add(extra));
        producer.start();
        producer.join(300);
        // The reset comes while the producer is blocked on a full buffer.
        buffer.modify();
        producer.join(2000);
        assertFalse(producer.isAlive(), "the emptied slot is taken");
        // The next take is extra and not one of the five blank arrays, so the reset dropped them.
        assertSame(extra, buffer.getBitStream());
    }
}
