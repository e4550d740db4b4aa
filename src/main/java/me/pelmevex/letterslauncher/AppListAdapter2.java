/*
 * Lists apps as rows with an icon and a label, and the mode passed at construction sets how each
 * row behaves. In MODE_APPS each row has a checkbox that adds or removes the package in the
 * hidden-apps string in P, saves it to preferences and sets P.settingsChanged. In the other modes
 * a tap on an unselected entry returns its package and activity to the calling activity and
 * finishes it. A tap on a selected entry opens that app's create-shortcut activity instead. The
 * mode picks the row layout, which views the holder looks up and which click listener is bound, so
 * these three must stay in step.
 */
package me.pelmevex.letterslauncher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.pelmevex.utils.PrefKeys;

public class AppListAdapter2 extends RecyclerView.Adapter<AppListAdapter2.ViewHolder> {
    private List<AppInfo> items;
    private Activity activity;
    private int mode;
    /**
     * The list is kept by reference, not copied, so later changes to it must be followed by the
     * matching notify call.
     */
    AppListAdapter2(List<AppInfo> items, Activity activity, int mode) {
        this.items = items;
        this.activity = activity;
        this.mode = mode;
    }

    private void bindLaunchClick(ViewHolder holder) {
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position is read when the click happens, not at bind time, so a recycled
                // holder always acts on the row it shows now.
                int index = holder.getAdapterPosition();
                AppInfo info = items.get(index);
                // 플래그에 따라 결과 반환 또는 바로가기 생성 요청
                if (!info.selected) {
                    Intent result = new Intent();
                    result.putExtra("package", info.packageName);
                    result.putExtra("class_name", info.activityName);
                    // The caller receives the package under "package" and the activity under
                    // "class_name" with RESULT_OK.
                    activity.setResult(Activity.RESULT_OK, result);
                    activity.finish();
                } else {
                    // 바로가기 생성 화면 열기
                    Activity context = (AA) v.getContext();
                    Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                    shortcutIntent.setComponent(new ComponentName(info.packageName, info.activityName));
                    try {
                        // The shortcut result comes back to that activity's onActivityResult with
                        // request code 5; if the target cannot be started, the exception is caught
                        // and a short toast is shown.
                        context.startActivityForResult(shortcutIntent, 5);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.pack_unavailable, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
    }

    private void bindCheckClick(ViewHolder holder) {
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // P.hiddenApps holds entries as a package name followed by &. Checking appends
                // one, and unchecking removes that name's entries, never the tail of a longer
                // name. The string is saved with apply, so the write completes in the background,
                // and settingsChanged is set.
                int index = holder.getAdapterPosition();
                // For example, unchecking package a when hiddenApps is "a&ab&" gives "&a&ab&",
                // which the replace turns into "&ab&", and dropping the first character leaves
                // "ab&".
                AppInfo info = items.get(index);
                // 체크 상태에 따라 목록에 패키지 추가 또는 제거
                P.hiddenApps = ((CheckBox) v).isChecked() ?
                        P.hiddenApps + info.packageName + "&":
                        ("&" + P.hiddenApps).replace("&" + info.packageName + "&", "&").substring(1);
                P.appPrefs.edit().putString(PrefKeys.keyHideApps, P.hiddenApps).apply();
                P.settingsChanged = true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull AppListAdapter2.ViewHolder holder, int i) {
        AppInfo info = items.get(i);
        holder.iconView.setImageDrawable(info.icon);
        holder.labelView.setText(info.label);
        // 앱 모드일 때만 체크 상태 표시
        if (mode == AA.MODE_APPS) holder.checkBox.setChecked(("&" + P.hiddenApps).contains("&" + info.packageName + "&"));
    }

    public ViewHolder buildViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView ;
        if (mode == AA.MODE_APPS) {
            itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.app_list_item3, parent, false);

        } else {
            itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.app_list_item2, parent, false);
        }
        // Listeners are attached once per holder here rather than in onBindViewHolder, which works
        // because they look up the row position on each click.
        ViewHolder viewHolder = new ViewHolder(itemView);
        if (mode == AA.MODE_APPS) {
            bindCheckClick(viewHolder);
        } else {
            bindLaunchClick(viewHolder);
        }

        return viewHolder;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rowView;
        ImageView iconView;
        TextView labelView;
        CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.list_icon);
            labelView = itemView.findViewById(R.id.list_label);
            // 템플릿에 따라 사용하지 않는것 제외 초기화
            if (mode == AA.MODE_ALL || mode == AA.MODE_SHORTCUTS) {
                rowView = itemView.findViewById(R.id.list_row);
            } else if (mode == AA.MODE_APPS) {
                checkBox = itemView.findViewById(R.id.list_check);
            }
        }
    }
}
