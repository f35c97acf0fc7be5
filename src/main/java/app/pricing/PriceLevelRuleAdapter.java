/*
 * Lists the pricing rules that are not deleted, one row per rule, with a comma-joined summary of
 * the rule's targets and conditions and its price level name. The text is struck through when the
 * rule is not active. setSelected reveals the button box of one row. Each button carries its rule
 * as a tag, so four shared listeners serve all rows. The overridden notifyDataSetChanged reloads
 * the list from ProductPricingRule.getNotDeleted, so moves, edits and deletions show up after any
 * refresh.
 */
package app.pricing;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.model.ChangeTrackedEntity;
import app.model.PriceLevel;
import app.model.ProductPricingRule;

import app.devices.printing.ObjectStatus;
import app.ui2.ActionDialog;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PriceLevelRuleAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List items = null;
	private ProductPricingRule selected = null;
	private DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd.MM.YYYY");
	private DateTimeFormatter timeFormat = DateTimeFormat.forPattern("HH:mm");
	/**
	 * The rule comes from the clicked button's tag. Closing the dialog clears the selection, and
	 * setSelected then reloads the items so edits show.
	 */
	private OnClickListener editClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			PriceLevelRuleEditDialog dialog = new PriceLevelRuleEditDialog(context);
			dialog.setRule((ProductPricingRule) v.getTag());
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					setSelected(null);
				}
			});
			dialog.show();
		}
	};

	/**
	 * The list is read again after moveUp, so a changed order of rules shows at once; moving down
	 * works the same way.
	 */
	private OnClickListener moveUpClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			((ProductPricingRule) v.getTag()).moveUp();
			notifyDataSetChanged();
		}
	};

	private OnClickListener moveDownClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			((ProductPricingRule) v.getTag()).moveDown();
			notifyDataSetChanged();
		}
	};

	private OnClickListener deleteClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			final ActionDialog dialog = new ActionDialog(context);
			dialog.setMessageRes(R.string.txt_dataDeleteWarning);
			dialog.setMessageTextSize(18);
			dialog.setActionButtonTextRes(R.string.lbl_deleteExclamation);
			dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dlg) {
					// Only result code 3 releases the rule; any other way of closing the dialog
					// leaves it unchanged.
					if (dialog.getResultCode() == 3) {
						((ProductPricingRule) v.getTag()).release();
						// Hides the button box and reloads the list, so the row drops out if
						// getNotDeleted no longer returns the released rule.
						setSelected(null);
					}
				}
			});
			dialog.show();
		}
	};

	public PriceLevelRuleAdapter(Context context) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		items = ProductPricingRule.getNotDeleted();
	}

	/**
	 * @return the selected
	 */
	public ProductPricingRule getSelected() {
		return selected;
	}

	/**
	 * @param selected
	 *            the selected to set
	 */
	public void setSelected(ProductPricingRule selected) {
		// getView compares against this by reference; null means no row shows its buttons.
		this.selected = selected;
		notifyDataSetChanged();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		// A null list gives an empty view rather than an exception.
		return (items == null) ? 0 : items.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getItemId(int position) {
		return ((ProductPricingRule) items.get(position)).getId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(R.layout.fragment_product_pricelevel_rule_listitem, parent, false);
		}
		TextView descriptionView = (TextView) row.findViewById(R.id.descriptionTextView);
		TextView priceLevelView = (TextView) row.findViewById(R.id.priceLevelTextView);
		View btnBox = row.findViewById(R.id.btnBox);
		ButtonWithScaledImage editButton = (ButtonWithScaledImage) row.findViewById(R.id.editBtn);
		ButtonWithScaledImage moveUpButton = (ButtonWithScaledImage) row.findViewById(R.id.moveUpBtn);
		ButtonWithScaledImage moveDownButton = (ButtonWithScaledImage) row.findViewById(R.id.moveDownBtn);
		ButtonWithScaledImage deleteButton = (ButtonWithScaledImage) row.findViewById(R.id.deleteBtn);

		// Parts are added in a fixed order: product groups, products, customer groups, customers,
		// user groups, users, keywords, date range, time range, days. For example, one product
		// group and a time interval give "Drinks, 08:00-10:00". Line breaks in labels become
		// spaces so the summary stays on one line.
		ProductPricingRule rule = (ProductPricingRule) items.get(position);
		StringBuilder b = new StringBuilder();
		for (ChangeTrackedEntity entity : rule.getProductGroups()) {
			// The separator goes in only once something has been written, so the text never starts
			// with ", ".
			b.append((b.length() > 0) ? ", " : "");
			b.append(entity.getLabel().replace("\n", " "));
		}
		for (ChangeTrackedEntity entity : rule.getProducts()) {
			b.append((b.length() > 0) ? ", " : "");
			b.append(entity.getLabel().replace("\n", " "));
		}
		for (ChangeTrackedEntity entity : rule.getCustomerGroups()) {
			b.append((b.length() > 0) ? ", " : "");
			b.append(entity.getLabel().replace("\n", " "));
		}
		for (ChangeTrackedEntity entity : rule.getCustomers()) {
			b.append((b.length() > 0) ? ", " : "");
			b.append(entity.getLabel().replace("\n", " "));
		}
		for (ChangeTrackedEntity entity : rule.getUserGroups()) {
			b.append((b.length() > 0) ? ", " : "");
			b.append(entity.getLabel().replace("\n", " "));
		}
		for (ChangeTrackedEntity entity : rule.getUsers()) {
			b.append((b.length() > 0) ? ", " : "");
			b.append(entity.getLabel().replace("\n", " "));
		}
		// Empty keywords, dates, times and days add nothing, so a rule with no parts shows an
		// empty description.
		if (rule.getKeywords().length() > 0) {
			b.append((b.length() > 0) ? ", " : "");
			b.append(rule.getKeywords());
		}
		if (rule.hasDateInterval()) {
			b.append((b.length() > 0) ? ", " : "");
			b.append(rule.getStartDate().toString(dateFormat));
			b.append("-");
			b.append(rule.getEndDate().toString(dateFormat));
		}
		if (rule.hasTimeInterval()) {
			b.append((b.length() > 0) ? ", " : "");
			b.append(rule.getStartTime().toString(timeFormat));
			b.append("-");
			b.append(rule.getEndTime().toString(timeFormat));
		}
		String daysText = rule.getDaysText();
		if (daysText.length() > 0) {
			b.append((b.length() > 0) ? ", " : "");
			b.append(daysText);
		}
		descriptionView.setText(b.toString());

		priceLevelView.setText(PriceLevel.getByLevel(rule.getPriceLevel()).getName());
		// The strike-through flag is both set and cleared, because a reused row may still carry
		// the flag from its previous rule.
		if (rule.getStatus() == ObjectStatus.ACTIVE) {
			descriptionView.setPaintFlags(descriptionView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			priceLevelView.setPaintFlags(priceLevelView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
		} else {
			descriptionView.setPaintFlags(descriptionView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			priceLevelView.setPaintFlags(priceLevelView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}

		// Tags are set on every call, since a recycled row's buttons may still point at another
		// rule.
		editButton.setTag(rule);
		moveUpButton.setTag(rule);
		moveDownButton.setTag(rule);
		deleteButton.setTag(rule);

		if (rule == selected) {
			btnBox.setVisibility(View.VISIBLE);
			row.setSelected(true);
			// row.setSelected also passes the selected state to the row's child views, so the
			// buttons are reset to keep their normal look.
			editButton.setSelected(false);
			moveUpButton.setSelected(false);
			moveDownButton.setSelected(false);
			deleteButton.setSelected(false);
		} else {
			// INVISIBLE keeps the button box's space, so rows keep the same height whether or not
			// they are selected.
			btnBox.setVisibility(View.INVISIBLE);
			row.setSelected(false);
		}
		editButton.setOnClickListener(editClickListener);
		moveUpButton.setOnClickListener(moveUpClickListener);
		moveDownButton.setOnClickListener(moveDownClickListener);
		deleteButton.setOnClickListener(deleteClickListener);

		return row;
	}

	@Override
	public void notifyDataSetChanged() {
		// Reloading before the base notification makes every refresh, including those from
		// setSelected, show current storage data.
		items = ProductPricingRule.getNotDeleted();
		super.notifyDataSetChanged();
	}
}
