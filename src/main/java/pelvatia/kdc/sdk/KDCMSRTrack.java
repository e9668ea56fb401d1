/*
 * Keeps the magnetic stripe track selection as bits in the last byte of a byte array, one bit per
 * MSRTrack value. Each mask comes from KDCConverter.MakeByteFromBitNumber applied to the track's
 * ordinal. Enable, Disable and IsEnabled read or change only that last byte. GetTracks and
 * SetTracks hand out and replace the array reference itself.
 */
package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.Arrays;

//MSR TRACK RELEATED CLASS
public class KDCMSRTrack {
    private byte[] _tracks;

    /**
     * Null or empty input becomes a one-byte array with every bit clear, so the last-byte index is
     * valid right after construction.
     */
    public KDCMSRTrack(byte[] tracks) {
        if(tracks == null || tracks.length < 1) {
            _tracks = new byte[1];
            _tracks[0] = 0;
        }
        else {
            _tracks = tracks;
        }
    }

    public void EnableAll() {
        for(KDCConstants.MSRTrack e : KDCConstants.MSRTrack.values()) {
            Enable(e);
        }
    }

    public void DisableAll() {
        for(KDCConstants.MSRTrack e : KDCConstants.MSRTrack.values()) {
            Disable(e);
        }
    }

    /**
     * Lists every MSRTrack constant, whatever bits are set.
     */
    public ArrayList<KDCConstants.MSRTrack> GetAvailableTracks() {
        ArrayList<KDCConstants.MSRTrack> tracks = new ArrayList<>();
        tracks.addAll(Arrays.asList(KDCConstants.MSRTrack.values()));
        return tracks;
    }

    public ArrayList<KDCConstants.MSRTrack> GetSelectedTracks() {
        ArrayList<KDCConstants.MSRTrack> tracks = new ArrayList<>();

        for(KDCConstants.MSRTrack e : KDCConstants.MSRTrack.values()) {
            if(IsEnabled(e)) {
                tracks.add(e);
            }
        }
        return tracks;
    }

    public boolean IsEnabled(KDCConstants.MSRTrack track) {
        byte current = KDCConverter.MakeByteFromBitNumber(track.ordinal());
        return ((current & _tracks[(_tracks.length - 1)]) > 0)? true : false;
    }

    public boolean IsTrack1Enabled() {return IsEnabled(KDCConstants.MSRTrack.TRACK1);}
    public boolean IsTrack2Enabled() {return IsEnabled(KDCConstants.MSRTrack.TRACK2);}
    public boolean IsTrack3Enabled() {return IsEnabled(KDCConstants.MSRTrack.TRACK3);}

    public void Disable(KDCConstants.MSRTrack track) {
        Enable(track, false);
    }

    public void Enable(KDCConstants.MSRTrack track) {
        Enable(track, true);
    }

    /**
     * Only the final element changes. For a 3-byte array, index 2 is OR-ed with the mask to enable
     * or AND-ed with its complement to disable, and bytes 0 and 1 are left as they were.
     */
    public void Enable(KDCConstants.MSRTrack track, boolean enable) {
        if(enable) {
            _tracks[(_tracks.length -1)] = (byte)(_tracks[(_tracks.length -1)] | KDCConverter.MakeByteFromBitNumber(track.ordinal()));
        }
        else {
            _tracks[(_tracks.length -1)] = (byte)(_tracks[(_tracks.length -1)] & ~(KDCConverter.MakeByteFromBitNumber(track.ordinal())));
        }
    }

    public byte[] GetTracks() {
        return _tracks;
    }

    public void SetTracks(byte[] tracks) {
        _tracks = tracks;
    }

}
