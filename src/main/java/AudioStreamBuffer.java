/**
 * Passes byte arrays from a producer to a consumer through a five-slot ring, where a null slot is
 * free. add fills the slot at addIndex and blocks while it is still taken. getBitStream takes the
 * slot at getIndex and blocks while it is empty; it frees the slot it returned on the previous
 * call only now, so the consumer may keep using that array until it asks for the next one. Each
 * side wakes the other with notify on the shared monitor, and modify empties every slot and
 * rewinds all three indices.
 */
public class AudioStreamBuffer {
    private boolean DEBUG = false;
    private int BUFFERSIZE = 5;
    private byte[] BitStream[] = new byte[BUFFERSIZE][];
    private int addIndex=0;
    private int getIndex=0;
    /**
     * Slot returned by the last getBitStream, still held by the consumer and so still blocking
     * add; -1 means none is held.
     */
    private int oldIndex=-1;
//--------------------------------------------------------
    public AudioStreamBuffer() {
        if(DEBUG)
            System.out.println("new StreamBuffer() init...");
    }
    public synchronized void modify() {
        if(DEBUG)
            System.out.println("StreamBuffer.modify()");

        addIndex = 0;
        getIndex = 0;
        oldIndex = -1;

        for(int i=0; i < BUFFERSIZE; i++) {
            if(BitStream[i] != null)
                BitStream[i] = null;
        }
        // Wakes a thread that waits for a slot the reset has just emptied.
        notifyAll();
    }

    public synchronized void add(byte [] Stream) {
        if( DEBUG )
            System.out.println("StreamBuffer.add()");
        // A slot is reused only after the consumer has released it; an interrupt here is swallowed
        // and the loop just waits again.
        while (BitStream[addIndex] != null)
        {
            try
            {
                if(DEBUG)
                    System.out.println("StreamBuffer.add => wait()");
                wait();
                if(DEBUG)
                    System.out.println("StreamBuffer.add => wait() OK!!");
            }
            catch (InterruptedException e) {
            }
        }
        // store the bytestream
        BitStream[addIndex] = Stream;
        // advance the add index

        addIndex = (addIndex + 1) % BUFFERSIZE;
        if(DEBUG)
            System.out.println("StreamBuffer.add => notify()");
        notify();
        if(DEBUG)
            System.out.println("StreamBuffer.add => notify() OK!!");
    }

    public synchronized byte[] getBitStream() {
        if(DEBUG)
            System.out.println("StreamBuffer.getBitStream()");
        // Blocks until the slot at getIndex is filled; an interrupt ends the wait with an
        // exception, so that the consumer's thread can be stopped.
        while(BitStream[getIndex] == null) {
            try
            {
                if(DEBUG)
                    System.out.println("StreamBuffer.getBitStream => wait()");
                wait();
                if(DEBUG)
                    System.out.println("StreamBuffer.getBitStream => wait() OK!!");
            }
            catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        // Releases the array returned last time; on the first call after construction or modify
        // there is none to free.
        if(oldIndex != -1)
            BitStream[oldIndex] = null;

        oldIndex = getIndex;
        getIndex = (getIndex + 1) % BUFFERSIZE;
        if(DEBUG)
            System.out.println("StreamBuffer.getBitStream => notify()");
        notify();
        if(DEBUG)
            System.out.println("StreamBuffer.getBitStream => notify() OK!!");

        return (BitStream[oldIndex]);
    }
}
