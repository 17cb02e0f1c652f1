/*
 * Plays clips through Players kept in numbered slots. A slot is filled either from a single
 * resource or from a packed resource holding several clips. Only the first stream ever loaded is
 * copied into soundData, and replay uses that copy to rebuild slot 0 with the inherited default
 * type. play stops whichever other player is current before starting the requested slot.
 * refreshVolume and stopCurrent act only on that current player. releasePlayer frees a slot so it
 * can be loaded again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Keeps one Player per slot and lets only one of them play at a time, tracked in currentPlayer.
 * Slot 0 plays at musicVolume and every other slot at soundVolume.
 */
public class SoundPlayer extends MusicPlayer implements PlayerListener
{
    private Player   []players;
    private Player   currentPlayer;
    private byte     []soundData;
    private static final String[] mediaTypes = {"device://tone", "audio/midi", "audio/x-wav", "audio/amr", "audio/sp-midi", ""};
    private static final Integer ID_ONE = new Integer(1);
    private static final Integer ID_THREE = new Integer(3);
    private static final Integer ID_FOUR = new Integer(4);
    private static final Integer ID_FIVE = new Integer(5);
    private static final Integer ID_SIX = new Integer(6);
    private static final Integer ID_SEVEN = new Integer(7);
    
    public SoundPlayer(int numPlayers)
    {
        super(numPlayers);
        players = new Player[numPlayers];
    }
    
    public void replay()
    {
        releasePlayer(0);
        // Slot 0 must be released first, since loadPlayer returns an existing player without
        // reading the stream.
        loadPlayer(0, new ByteArrayInputStream(soundData), defaultType.intValue());
    }
    
    public final void playTone(int note, int duration)
    {
        try
        {
            // Uses soundVolume as the tone volume. Any failure, such as a device without tone
            // support, is ignored.
            Manager.playTone(note, duration, soundVolume);
        }
        catch (Exception ignored) {}
    }
    
    private final Player loadPlayer(int index, InputStream in, int type)
    {
        // An already filled slot is returned as it is, and the given stream is not read.
        Player player = players[index];
        if (player == null)
        {
            if (soundData == null)
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                int data;
                try
                {
                    while ((data = in.read()) != -1)
                    {
                        dos.writeByte(data);
                    }
                }
                catch (Exception ignored) {}
                finally
                {
                    // Runs even if reading failed partway, so soundData then holds whatever bytes
                    // arrived and the player is built from that copy.
                    soundData = bos.toByteArray();
                    try {dos.close();} catch (Exception ignored) {}
                    in = new ByteArrayInputStream(soundData);
                }
            }

            try
            {
                // type indexes mediaTypes. If createPlayer throws, the slot stays null and play
                // skips it. If realize or prefetch throws, the player is still stored.
                player = Manager.createPlayer(in, mediaTypes[type]);
                player.realize();
                player.prefetch();
            }
            catch (Exception ignored) {}
            
            players[index] = player;
        }
        
        return player;
    }
    
    private final void setVolume(Player player, int volume)
    {
        try
        {
            // When a player has no VolumeControl, the cast yields null. The resulting exception is
            // swallowed and the volume is left as it was.
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            vc.setLevel(volume);
        }
        catch (Exception ignored) {}
    }
    
    public void playerUpdate(Player player, String event, Object eventData){}

    public void loadResource(int index, String resPath, int type)
    {
        // Looks the resource up through String's class, while loadResources uses this class.
        InputStream in = resPath.getClass().getResourceAsStream(resPath);
        loadPlayer(index, in, type);
        try
        {
            in.close();
        }
        catch (Exception ignored){}
    }
    
    public void loadResources(int index, String resPath, Integer []types)
    {
        InputStream in = this.getClass().getResourceAsStream(resPath);
        DataInputStream din = new DataInputStream(in);
        try
        {
            // Packed format: an unsigned short clip count, then for each clip an int byte length
            // followed by that many bytes.
            int numResources = din.readUnsignedShort();
            for (int i = 0; i < numResources; i++)
            {
                byte []sndData = new byte[din.readInt()];
                int offset = 0;
                int count = 0;
                do
                {
                    // Repeats because read may return fewer bytes than asked. It stops early at
                    // end of stream.
                    count = din.read(sndData, offset, sndData.length - offset);
                    offset += count;
                }
                while ((count != -1) && (offset < sndData.length));
                in = new ByteArrayInputStream(sndData);
                // Clips go into consecutive slots starting at index, each with the media type
                // given by types[i].
                loadPlayer(index++, in, types[i].intValue());
            }
            din.close();
        }
        catch (IOException ignored){}
        
    }
    
    public void play(int index)
    {
        Player player = players[index];
        
        if (currentPlayer != null && currentPlayer!= player)
        {
            try
            {
                currentPlayer.stop();
            }
            catch (Exception ignored) {}
            
            currentPlayer = null;
        }
        
        // Starts the player if it is not the current one, or if it is current but not playing.
        // Calling play on a slot that is already playing does nothing.
        if (player != null && 
            (player != currentPlayer || player.getState() != Player.STARTED))
        {
            int volume = (index == 0 ? musicVolume : soundVolume); 
            // A zero volume starts nothing, and any other player has already been stopped above.
            if (volume > 0)
            {
                try
                {
                    try
                    {
                        // Rewinds to the start. Some players may not support seeking, so a failure
                        // here does not stop playback.
                        player.setMediaTime(0);
                    }
                    catch (Exception ignored){}
                    player.setLoopCount(1);
                    setVolume(player, volume);
                    player.start();
                    currentPlayer = player;
                    this.setVolumes(musicVolume, soundVolume);
                }
                catch (Exception ignored)
                {
                }
            }
        }
    }
    
    public void refreshVolume()
    {
        if (currentPlayer != null && currentPlayer.getState() == Player.STARTED)
        {
            // Slot 0 follows musicVolume and every other slot follows soundVolume. A volume that
            // has dropped to 0 stops playback instead.
            int volume = (currentPlayer == players[0] ? musicVolume : soundVolume);
            if (volume > 0)
            {
                this.setVolume(currentPlayer, volume);
            }
            else
            {
                stopCurrent();
            }
        }
    }

    public void stopCurrent()
    {
        if (currentPlayer != null)
        {
            boolean error = false;
            try
            {
                currentPlayer.stop();
            }
            catch (Exception ignored)
            {
                error = true;
            }
            // If stopping slot 0 throws, that slot is rebuilt from the saved bytes.
            if (error && currentPlayer == players[0])
            {
                //trying to replay crashed sound
                replay();
            }
            currentPlayer = null;
        }
    }

    public void releasePlayer(int index)
    {
        Player player = players[index];
        if (player == null) { return; }
        try
        {
            if (player.getState() == Player.STARTED)
            {
                try
                {
                    player.stop();
                }
                catch (Exception ignored){}
            }
            if (currentPlayer == player)
            {
                currentPlayer = null;
            }
            try
            {
                player.deallocate();
            }
            catch (Exception ignored) {}
            
            try
            {
                player.close();
            }
            catch (Exception ignored) {}
        }
        catch (Exception ignored) {}
        finally
        {
            // In the finally block, so the slot is always emptied, even if stop, deallocate or
            // close failed.
            players[index] = null;
        }
    }
}
