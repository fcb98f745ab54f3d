package se.melravel.tvepg.interfaces;

import se.melravel.tvepg.epg.EPGClickListener;
import se.melravel.tvepg.epg.EPGData;

/**
 * The guide's grid: what it shows, who hears its clicks, and how many hours, of which slots, and
 * how many channels fit on screen.
 */
public interface EPGTablet {

    void setEPGClickListener(EPGClickListener epgClickListener);

    void setEPGData(EPGData epgData);

    void setNumHoursWithTimeSlot(float numHours, float timeSlotDuration, int numChannels);
}
