/*
 * Adapter for a list of voice recordings. Each row's name colour, play or pause icon, time text,
 * delete button and use checkbox are worked out when the row is bound, from its RecordDataBean and
 * the Delegate's recorder and player state. A row counts as recording, or as under player control,
 * only when its recordFilePath equals the delegate's recording or playing path. The full-recording
 * flag is read once in the constructor and hides play and delete on every row. Clicks and checkbox
 * changes go back to the Delegate with the row's position and record.
 */
package net.fenvedex.eform.re.util;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.RecordDataBean;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.RecordUtil;

public class AttachVoiceListAdapter extends RecyclerView.Adapter<AttachVoiceListAdapter.VoiceVH>
{
    private Context ctx;
    private boolean isFullRecording;
    private Delegate delegate;

    public AttachVoiceListAdapter(Context ctx, Delegate delegate)
    {
        this.ctx = ctx;
        this.delegate = delegate;
        // Read once here, so later changes to the application's form data do not reach an adapter
        // that already exists.
        this.isFullRecording = EFormApplicationCaster.getApplicationData(ctx).formBean.isFullRecording;

        initialize();
    }

    private void initialize()
    {

    }

    @Override
    public int getItemCount()
    {
        return delegate.itemsCount();
    }

    @Override
    public VoiceVH onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View item = View.inflate(ctx, R.layout.record_list_layout, null);

        return new VoiceVH(item);
    }

    @Override
    public void onBindViewHolder(VoiceVH holder, final int position)
    {
        final RecordDataBean record = delegate.itemAt(position);

        // Needs both the recorder flag and a matching path; a null recording or playing path never
        // matches any row.
        final boolean isRecording = delegate.isRecording() && delegate.recordingItemFilepath() != null && delegate.recordingItemFilepath().equals(record.recordFilePath);
        final boolean isPlayerControlled = (delegate.playingItemFilepath() != null && delegate.playingItemFilepath().equals(record.recordFilePath));
        // Playing and pausing apply only to the row whose path matches the player's; every other
        // row shows the idle play icon.
        final boolean isPlaying = isPlayerControlled && delegate.isPlaying();
        final boolean isPausing = isPlayerControlled && delegate.isPausing();

        holder.vName.setText(RecordUtil.fileNameFilter(record));

        // Names are grey while a row is recording or not marked for use, and black otherwise.
        if (isRecording)
        {
            holder.vName.setTextColor(Color.GRAY);
        }
        else if (false == record.isUseRecordFile)
        {
            holder.vName.setTextColor(Color.GRAY);
        }
        else
        {
            holder.vName.setTextColor(Color.BLACK);
        }

        if (isFullRecording)
        {
            holder.vPlay.setVisibility(View.GONE);
            holder.vDelete.setVisibility(View.GONE);
        }
        else
        {
            holder.vPlay.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    delegate.onItemPlayClicked(position, record);
                }
            });

            // A playing row shows the pause icon and its playing time. A pausing row shows the
            // play icon plus the paused time, but only when that text is non-empty. Any other case
            // hides the time.
            if (isPlaying)
            {
                holder.vPlay.setImageResource(R.drawable.selector_pause_button);
                holder.vTime.setText(delegate.playingTimeText(record));
                holder.vTime.setVisibility(View.VISIBLE);
            }
            else if (isPausing)
            {
                final String string = delegate.pausingTimeText();
                if (false == (string == null || string.isEmpty()))
                {
                    holder.vPlay.setImageResource(R.drawable.selector_record_play_button);
                    holder.vTime.setText(string);

                    holder.vTime.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.vPlay.setImageResource(R.drawable.selector_record_play_button);
                    holder.vTime.setVisibility(View.GONE);
                }
            }
            else
            {
                holder.vPlay.setImageResource(R.drawable.selector_record_play_button);
                holder.vTime.setVisibility(View.GONE);
            }

            // When delete is disabled the listener is also removed, so a recycled row cannot
            // report a delete.
            if (delegate.isDeleteEnabled())
            {
                holder.vDelete.setVisibility(View.VISIBLE);
                holder.vDelete.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        delegate.onItemDeleteClicked(position, record);
                    }
                });
            }
            else
            {
                holder.vDelete.setVisibility(View.GONE);
                holder.vDelete.setOnClickListener(null);
            }
        }

        // The listener is dropped before setChecked below, so restoring the checked state on a
        // recycled row does not fire the previous row's listener and report a change.
        holder.vCheckUse.setEnabled(false);
        holder.vCheckUse.setOnCheckedChangeListener(null);

        if (isRecording)
        {
            holder.vCheckUse.setEnabled(false);
            holder.vCheckUse.setOnCheckedChangeListener(null);
            // While recording, the box shows as checked and disabled, with the recording label.
            holder.vCheckUse.setChecked(true);
            holder.vCheckUse.setText(R.string.recording);
        }
        else
        {
            holder.vCheckUse.setEnabled(true);
            holder.vCheckUse.setChecked(record.isUseRecordFile);
            holder.vCheckUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Reports the user's toggle along with the row's record, which the delegate
                    // can update.
                    delegate.onItemUseChanged(position, record, isChecked);
                }
            });
            holder.vCheckUse.setText(R.string.use);
        }
    }

    public static class VoiceVH extends RecyclerView.ViewHolder
    {
        public TextView vName;
        public TextView vTime;
        public ImageView vPlay;
        public ImageView vDelete;
        public CheckBox vCheckUse;

        public VoiceVH(View itemView)
        {
            super(itemView);

            vName = (TextView) itemView.findViewById(R.id.recordListName);
            vTime = (TextView) itemView.findViewById(R.id.recordPlayingTime);
            vPlay = (ImageView) itemView.findViewById(R.id.recordPlayButton);
            vDelete = (ImageView) itemView.findViewById(R.id.recordDeleteButton);
            vCheckUse = (CheckBox) itemView.findViewById(R.id.recordUseButton);
        }
    }

    public static interface Delegate
    {
        int itemsCount();

        RecordDataBean itemAt(int position);

        boolean isRecording();

        String recordingItemFilepath();

        String playingItemFilepath();

        boolean isPlaying();

        boolean isPausing();

        String playingTimeText(RecordDataBean record);

        String pausingTimeText();

        boolean isDeleteEnabled();

        void onItemPlayClicked(int position, RecordDataBean record);

        void onItemDeleteClicked(int position, RecordDataBean record);

        void onItemUseChanged(int position, RecordDataBean record, boolean isUsed);
    }
}
