/*
 * Shows the statistics menu and its buttons. onCreate binds each button to a handler: most open
 * another activity, two run closing-run simulation commands, and one opens the configured website
 * in a browser. onCreate also builds the two-line styled caption for the online statistics button.
 * Button visibility is not set in onCreate but in onResume, so it is recomputed every time the
 * screen returns. That recomputation first resets the buttons, then lets the license edition and
 * feature checks show them, and finally lets the logged-in user's permissions hide them again;
 * this order is what lets permissions override the license.
 */
package com.brideto.cashbox.view.statistics;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.closingruns.DaldaFenOverviewActivity;
import com.brideto.cashbox.view.statistics.coupons.CouponOverviewActivity;
import com.brideto.cashbox.view.statistics.credits.CreditOverviewActivity;
import com.brideto.cashbox.view.statistics.profit.ProfitStatisticActivity;
import com.brideto.cashbox.view.statistics.timeRecords.TimeRecordStatisticsActivity;
import com.brideto.cashbox.view.statistics.turnover.ProductsTurnoverActivity;
import com.brideto.cashbox.view.statistics.warehouses.WarehouseInventoryActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordUserStatusActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import command.Command;
import command.CommandEnum;

import app.model.AppConfig;
import app.model.LicenseManager;
import app.model.AccessLevel;
import app.model.SettingsMenuItem;
import app.model.User;

import app.dialogs.BaseThemedActivity;

public class StatisticsActivity extends BaseThemedActivity {

  private ButtonWithScaledImage cashClosingSimUserButton;
  private ButtonWithScaledImage cashClosingSimButton;
  private ButtonWithScaledImage cashClosingButton;
  private ButtonWithScaledImage onlineStatisticsButton;
  private ButtonWithScaledImage productsTurnoverButton;
  private ViewGroup productsTurnoverMonthlyYearlyBox;
  private ButtonWithScaledImage profitStatisticButton;
  private ButtonWithScaledImage couponOverviewButton;
  private ButtonWithScaledImage creditOverviewButton;
  private ButtonWithScaledImage warehouseInventoryButton;
  private ButtonWithScaledImage timeRecordingStatisticsButton;
  private ButtonWithScaledImage userTimeRecordingStatusButton;

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Private Instanzmethoden
  ////////////////////////////////////////////////////////////////////////////////////////////////
  private void updateButtonVisibility() {
    // Each of the three closing-run buttons is visible only while its command's state is 0. Of
    // these three, only the cash closing button is later checked against the user's permissions;
    // the two simulation buttons depend on command state alone.
    this.cashClosingSimUserButton.setVisibility(CommandEnum.CLOSING_RUN_SIM_USER.getAction().getState() == 0 ? View.VISIBLE : View.GONE);
    this.cashClosingSimButton.setVisibility(CommandEnum.CLOSING_RUN_SIM.getAction().getState() == 0 ? View.VISIBLE : View.GONE);
    this.cashClosingButton.setVisibility(CommandEnum.CLOSING_RUN.getAction().getState() == 0 ? View.VISIBLE : View.GONE);

    // Every license-gated button is reset to GONE first, because this method runs on each resume
    // and a button shown earlier must not stay visible after the license or the user changes.
    this.onlineStatisticsButton.setVisibility(View.GONE);

    this.productsTurnoverButton.setVisibility(View.GONE);
    this.productsTurnoverMonthlyYearlyBox.setVisibility(View.GONE);
    this.profitStatisticButton.setVisibility(View.GONE);

    this.couponOverviewButton.setVisibility(View.GONE);
    this.creditOverviewButton.setVisibility(View.GONE);
    this.warehouseInventoryButton.setVisibility(View.GONE);

    this.timeRecordingStatisticsButton.setVisibility(View.GONE);
    this.userTimeRecordingStatusButton.setVisibility(View.GONE);

    // Trace: edition 2 shows turnover, the monthly/yearly box and profit; edition 1 shows turnover
    // and profit; editions 0 and 3 show turnover only. Any other value matches no case and leaves
    // all three hidden.
    int edition = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
    switch (edition) {
      case 3:
        this.productsTurnoverButton.setVisibility(View.VISIBLE);
        break;
      case 2:
        this.productsTurnoverButton.setVisibility(View.VISIBLE);
        this.productsTurnoverMonthlyYearlyBox.setVisibility(View.VISIBLE);
        this.profitStatisticButton.setVisibility(View.VISIBLE);
        break;
      case 1:
        this.productsTurnoverButton.setVisibility(View.VISIBLE);
        this.profitStatisticButton.setVisibility(View.VISIBLE);
        break;
      case 0:
        this.productsTurnoverButton.setVisibility(View.VISIBLE);
        break;
    }

    // Both time-recording buttons need three things at once: the user-management feature, an
    // edition other than 3, and a licensed version of at least 4.0.
    if (LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT)
        && (edition != 3)
        && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_0)) {
      this.timeRecordingStatisticsButton.setVisibility(View.VISIBLE);
      this.userTimeRecordingStatusButton.setVisibility(View.VISIBLE);
    }

    // The balance feature alone decides the license side of the coupon, credit and warehouse
    // buttons; permissions further down can still hide each of them on its own.
    if (LicenseManager.hasFeature(LicenseManager.Feature.BALANCE)) {
      this.couponOverviewButton.setVisibility(View.VISIBLE);
      this.creditOverviewButton.setVisibility(View.VISIBLE);
      this.warehouseInventoryButton.setVisibility(View.VISIBLE);
    }

    if (LicenseManager.hasFeature(LicenseManager.Feature.NETWORK)) {
      this.onlineStatisticsButton.setVisibility(View.VISIBLE);
    }

    ////////////////////////////////////////////////////////////////////
    // Rechte einschränken
    ////////////////////////////////////////////////////////////////////
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.STATISTICS_PRODUCTTURNOVER, AccessLevel.ALLOWED)) {
      this.productsTurnoverButton.setVisibility(View.GONE);
      // Without turnover permission, the monthly/yearly box is hidden along with the daily button,
      // so none of the three turnover entries stays reachable.
      this.productsTurnoverMonthlyYearlyBox.setVisibility(View.GONE);
    }

    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.STATISTICS_PROFIT, AccessLevel.ALLOWED)) {
      this.profitStatisticButton.setVisibility(View.GONE);
    }

    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.STATISTICS_COUPONS, AccessLevel.ALLOWED)) {
      this.couponOverviewButton.setVisibility(View.GONE);
    }

    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.STATISTICS_CREDITS, AccessLevel.ALLOWED)) {
      this.creditOverviewButton.setVisibility(View.GONE);
    }

    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.STATISTICS_WAREHOUSES, AccessLevel.ALLOWED)) {
      this.warehouseInventoryButton.setVisibility(View.GONE);
    }

    // The cash closing button is hidden only when the user lacks both rights: create at ALLOWED
    // and select at TODAY. Either right alone keeps the button visible, provided the command state
    // shown it above.
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.CLOSING_RUN_CREATE, AccessLevel.ALLOWED)
        && !User.getLoggedIn().hasPermission(SettingsMenuItem.CLOSING_RUN_SELECT, AccessLevel.TODAY)) {
      this.cashClosingButton.setVisibility(View.GONE);
    }

    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.STATISTICS_TIMERECORDING, AccessLevel.ALLOWED)) {
      this.timeRecordingStatisticsButton.setVisibility(View.GONE);
      this.userTimeRecordingStatusButton.setVisibility(View.GONE);
    }
  }

  private void closeActivity() {
    finish();
    // The slide-out animation is set right after finish() so that it applies to this activity's
    // exit transition.
    overridePendingTransition(R.anim.dummy_animation, R.anim.menudialog_slide_right_to_left);
  }

  /**
   * The view argument of this handler and the ones below is only there to match the click lambdas
   * in onCreate; none of them reads it.
   */
  private void openClosingRuns(View v) {
    Intent intent = new Intent(this, DaldaFenOverviewActivity.class);
    this.startActivity(intent);
  }

  private void startDaldaFenSim(View v) {
    // The simulation command is fetched from CommandEnum, bound to this activity with init, given
    // a receipt id and executed, all in that order. The plain closing button, by contrast, opens
    // an overview activity.
    Command command = CommandEnum.CLOSING_RUN_SIM.getAction();
    command.init(this, null);
    command.setReceiptById(-1L);
    command.execute();
  }

  private void startDaldaFenSimUser(View v) {
    Command command = CommandEnum.CLOSING_RUN_SIM_USER.getAction();
    command.init(this, null);
    command.setReceiptById(-1L);
    command.execute();
  }

  private void openCouponOverview(View v) {
    Intent intent = new Intent(this, CouponOverviewActivity.class);
    startActivity(intent);
  }

  private void openCreditOverview(View v) {
    Intent intent = new Intent(this, CreditOverviewActivity.class);
    startActivity(intent);
  }

  private void openOnlineStatistics(View v) {
    // ACTION_VIEW hands the website URL to whatever app on the device handles it, so this leaves
    // the app instead of opening one of its own screens.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getWebsiteUrl()));
    this.startActivity(intent);
  }

  private void openProductsTurnoverDaily(View v) {
    Intent intent = new Intent(this, ProductsTurnoverActivity.class);
    // The three turnover openers start the same activity and differ only in the "mode" extra: 0
    // here, 1 for monthly, 2 for yearly.
    intent.putExtra("mode", 0);
    startActivity(intent);
  }

  private void openProductsTurnoverMonthly(View v) {
    Intent intent = new Intent(this, ProductsTurnoverActivity.class);
    intent.putExtra("mode", 1);
    startActivity(intent);
  }

  private void openProductsTurnoverYearly(View v) {
    Intent intent = new Intent(this, ProductsTurnoverActivity.class);
    intent.putExtra("mode", 2);
    startActivity(intent);
  }

  private void openProfitStatistic(View v) {
    Intent intent = new Intent(this, ProfitStatisticActivity.class);
    startActivity(intent);
  }

  private void openTimeRecordStatistics(View v) {
    Intent intent = new Intent(this, TimeRecordStatisticsActivity.class);
    startActivity(intent);
  }

  private void openTimeRecordUserStatus(View v) {
    Intent intent = new Intent(this, TimeRecordUserStatusActivity.class);
    startActivity(intent);
  }

  private void openWarehouseInventory(View v) {
    Intent intent = new Intent(this, WarehouseInventoryActivity.class);
    startActivity(intent);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Event-Handler
  ////////////////////////////////////////////////////////////////////////////////////////////////
  @SuppressWarnings("UnusedParameters")
  private void onBackgroundClick(View v) {
    // A tap on the root background closes the screen exactly like the close button does.
    closeActivity();
  }

  @SuppressWarnings("UnusedParameters")
  private void onCloseBtnClick(View v) {
    closeActivity();
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Activity-Methoden
  ////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.applyTheme();
    super.onCreate(savedInstanceState);

    this.setContentView(R.layout.activity_statistics);

    // The root view is kept only to receive background clicks.
    final ViewGroup rootView = findViewById(R.id.root);
    this.cashClosingSimUserButton = findViewById(R.id.cashClosingSimUserBtn);
    this.cashClosingSimButton = findViewById(R.id.cashClosingSimBtn);
    this.cashClosingButton = findViewById(R.id.cashClosingBtn);
    this.onlineStatisticsButton = findViewById(R.id.onlineStatisticsBtn);

    this.productsTurnoverButton = findViewById(R.id.productsTurnoverBtn);
    productsTurnoverMonthlyYearlyBox = findViewById(R.id.productsTurnoverMonthlyYearlyBox);
    // The monthly and yearly buttons stay local because visibility is toggled only on their
    // container box, which is held in a field.
    final ButtonWithScaledImage productsTurnoverMonthlyButton = findViewById(R.id.productsTurnoverMonthlyBtn);
    final ButtonWithScaledImage productsTurnoverYearlyButton = findViewById(R.id.productsTurnoverYearlyBtn);
    this.profitStatisticButton = findViewById(R.id.profitStatisticBtn);

    this.couponOverviewButton = findViewById(R.id.couponOverviewBtn);
    this.creditOverviewButton = findViewById(R.id.creditOverviewBtn);
    this.warehouseInventoryButton = findViewById(R.id.warehouseInventoryBtn);
    this.timeRecordingStatisticsButton = findViewById(R.id.timeRecordingStatisticsBtn);
    this.userTimeRecordingStatusButton = findViewById(R.id.userTimeRecordingStatusBtn);
    final ButtonWithScaledImage closeButton = findViewById(R.id.closeBtn);

    // The lambdas call private handlers through this captured reference.
    final StatisticsActivity activity = this;
    rootView.setOnClickListener(v -> activity.onBackgroundClick(v));
    this.cashClosingSimUserButton.setOnClickListener(v -> activity.startDaldaFenSimUser(v));
    this.cashClosingSimButton.setOnClickListener(v -> activity.startDaldaFenSim(v));
    this.cashClosingButton.setOnClickListener(v -> activity.openClosingRuns(v));
    this.onlineStatisticsButton.setOnClickListener(v -> activity.openOnlineStatistics(v));
    this.productsTurnoverButton.setOnClickListener(v -> activity.openProductsTurnoverDaily(v));
    productsTurnoverMonthlyButton.setOnClickListener(v -> activity.openProductsTurnoverMonthly(v));
    productsTurnoverYearlyButton.setOnClickListener(v -> activity.openProductsTurnoverYearly(v));
    this.profitStatisticButton.setOnClickListener(v -> activity.openProfitStatistic(v));
    this.couponOverviewButton.setOnClickListener(v -> activity.openCouponOverview(v));
    this.creditOverviewButton.setOnClickListener(v -> activity.openCreditOverview(v));
    this.warehouseInventoryButton.setOnClickListener(v -> activity.openWarehouseInventory(v));
    this.timeRecordingStatisticsButton.setOnClickListener(v -> activity.openTimeRecordStatistics(v));
    this.userTimeRecordingStatusButton.setOnClickListener(v -> activity.openTimeRecordUserStatus(v));
    closeButton.setOnClickListener(v -> activity.onCloseBtnClick(v));

    // The caption becomes "caption\nurl": the caption part is bold, and the URL part is underlined
    // and shown at 0.8 size.
    final String caption = getString(R.string.lbl_statisticsOnline);
    final String url = AppConfig.getWebsiteUrl();
    final String buttonText = caption + "\n" + url;
    final SpannableString s = new SpannableString(buttonText);

    final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    final UnderlineSpan underlineSpan = new UnderlineSpan();
    final RelativeSizeSpan smallerSpan = new RelativeSizeSpan(0.8f);

    // indexOf finds where each part starts in the combined text. Example: a 10-character caption
    // spans 0 to 10 and the URL starts at 11, just after the newline.
    int p = buttonText.indexOf(caption);
    s.setSpan(boldSpan, p, p + caption.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

    p = buttonText.indexOf(url);
    s.setSpan(underlineSpan, p, p + url.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    s.setSpan(smallerSpan, p, p + url.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

    onlineStatisticsButton.setText(s);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Visibility is recomputed on every resume, so changes to the login or license made while away
    // take effect on return.
    updateButtonVisibility();
  }
}
