/*
 * Plays audio arrays taken from the DVR4CH's stream buffer on a background thread. The first array
 * is parsed only to learn its audio format and open a matching output line. Each later array has
 * the WAV header stripped and its samples written to that line. Arrays keep being taken while
 * audio is off, so the buffer still drains, and any exception ends the loop and closes the line.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public class PlayWave extends Thread   {
    private DVR4CH m_dvr4ch;
    private byte[] audioData;
    
    public PlayWave(DVR4CH dvr4ch) {
        m_dvr4ch = dvr4ch;
    }
    
    public void run() {
        SourceDataLine auline = null;
        try {
            audioData = m_dvr4ch.m_cStreamBuffer.getBitStream();
            InputStream istream = new ByteArrayInputStream(audioData);
            AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(istream);
            AudioFormat format = audioInputStream.getFormat();
            DataLine .Info info = new DataLine.Info( SourceDataLine.class, format);
            auline = (SourceDataLine) AudioSystem.getLine(info);
            auline.open(format);
            auline.start();
            
            while(true){
                audioData = m_dvr4ch.m_cStreamBuffer.getBitStream();
                if(m_dvr4ch.getAudioEnable()){                  	
                    // skip the WAV header, play only the samples
                    int h = TypeDefine.WAV_HEADER.length;
                    // An array shorter than the header makes len negative, so the allocation
                    // throws and playback stops.
                    int len = audioData.length - h;
                    byte[] tempData = new byte[len];
                    System.arraycopy(audioData, h, tempData, 0, len);

                    auline.write(tempData, 0, len);
                }

            }
            
        }
        catch (Exception e) {
            System.err.println("Exception ===> " + e.toString());
        }
        finally {
            if(auline != null)
                auline.close();
        }
    }
}
