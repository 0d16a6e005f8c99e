/*
 * Supplies FAQ action items to a list-style view: each row shows an item's content text and
 * reports taps to a registered MenuClickListener with the row position and item. setData replaces
 * the backing list, turning null into an empty list, and notifies observers. It also precomputes,
 * in the public field height, the pixel height of a two-column grid for the current item count.
 * Rows are recycled through a ViewHolder kept in each view's tag.
 */
package ctrip.android.imkit.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.viewmodel.AIActionFaqModel;

import java.util.ArrayList;
import java.util.List;

public class ChatActionMenuAdapter extends BaseAdapter {
  private Context context;
  private LayoutInflater inflater;
  private List<AIActionFaqModel.ActionFaq> menuModels;
  private MenuClickListener menuClickListener;
  /**
   * Pixel height for the current data, written only by setData and 0 before the first call; with
   * zero items it still comes out to 16dp, since -5dp + 16dp + 5dp.
   */
  public int height;

  public void setMenuClickListener(MenuClickListener menuClickListener) {
    this.menuClickListener = menuClickListener;
  }

  public ChatActionMenuAdapter(Context context) {
    this.inflater = LayoutInflater.from(context);
    this.context = context;
  }


  /**
   * The list is kept by reference, not copied, so changing it afterwards changes what the adapter
   * shows.
   */
  public void setData(List<AIActionFaqModel.ActionFaq> menuModels) {
    if (menuModels == null) {
      this.menuModels = new ArrayList<>();
    } else {
      this.menuModels = menuModels;
    }
    notifyDataSetChanged();
    int totalCount = this.menuModels.size();
    int lineCount = 0;
    // Rounds the row count up for two items per row, e.g. 5 items gives 5 / 2 = 2 with one left
    // over, so 3 rows and height = 3 * qaHeight + 2 * 5dp + 16dp + 5dp.
    int tempCount = totalCount / 2;
    boolean isLeftOver = totalCount % 2 == 1 ? true : false;
    if (isLeftOver) {
      lineCount = tempCount + 1;
    } else {
      lineCount = tempCount;
    }
    int qaHeight = context.getResources().getDimensionPixelSize(R.dimen.imkit_qa_view_height);
    int qaDecorator = DensityUtils.dp2px(context, 5);
    int qaPadding = DensityUtils.dp2px(context, 16);
    int margin = DensityUtils.dp2px(context, 5);
    // two items per line, spaced by qaDecorator, plus vertical padding and margin
    height = lineCount * qaHeight + (lineCount - 1) * qaDecorator + qaPadding + margin;

  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.imkit_item_chat_qa, parent, false);
      holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    // Before setData, getCount returns 0, so this is not reached while menuModels is null.
    holder.bind(position, menuModels.get(position), menuClickListener);
    return convertView;
  }

  @Override
  public int getCount() {
    return menuModels == null ? 0 : menuModels.size();
  }

  @Override
  public Object getItem(int position) {
    return menuModels != null ? menuModels.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  static class ViewHolder {
    private TextView textView;
    private View itemView;

    public ViewHolder(View itemView) {
      this.textView = (TextView) itemView.findViewById(R.id.chat_qa);
      // Forces 14sp regardless of what the layout declares.
      this.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      this.itemView = itemView;
    }

    public void bind(final int position, final AIActionFaqModel.ActionFaq model, final MenuClickListener listener) {
      // A null item shows as empty text, and a click still reports it as null.
      String content = model != null ? model.content : "";
      textView.setText(content);
      // A new click listener is set on every bind, so a recycled row reports its current position
      // and item; the listener captured here is the one set at bind time.
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onClick(position, model);
          }
        }
      });
    }
  }

  public interface MenuClickListener {
    void onClick(int position, AIActionFaqModel.ActionFaq model);
  }
}
