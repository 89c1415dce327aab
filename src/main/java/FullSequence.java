public class FullSequence extends Thread {
    private DVR4CH m_dvr4ch;

    public FullSequence(DVR4CH dvr4ch) {
        m_dvr4ch = dvr4ch;
    }

    public void run() {
        try {
            // Steps to the next device right away and then every 6 seconds while full sequence is
            // on, and looks at the flag again every 100 ms while it is off; any exception,
            // including an interrupt, ends the thread.
            while (true){
                if(m_dvr4ch.getFullSequence()){
                    m_dvr4ch.setDevPlus();
                    Thread.sleep(6000);
                } else {
                    Thread.sleep(100);
                }
            }
        }
        catch (Exception e) {
            System.err.println("FullSequence ===> " + e.toString());
        }
    }
}
