public class FullSequence extends Thread {
    private DVR4CH m_dvr4ch;

    public FullSequence(DVR4CH dvr4ch) {
        m_dvr4ch = dvr4ch;
    }

    public void run() {
        try {
            // Steps to the next device every 6 seconds while full sequence is on; any exception,
            // including an interrupt, ends the thread.
            while (true){
                if(m_dvr4ch.getFullSequence()){
                    m_dvr4ch.setDevPlus();
                    Thread.sleep(6000);
                }
            }
        }
        catch (Exception e) {
            System.err.println("FullSequence ===> " + e.toString());
        }
    }
}
