/*
 * Collects the view ids that the shared widgets and dialogs look up in their layouts under fixed
 * names. Each constant copies one id from the app's R class. The names here must keep matching the
 * ids declared in those layouts.
 */
package app.core;

/**
 * View ids of the shared widgets and dialogs.
 */
public final class ResIds {

    /**
     * Every entry spells out the fully qualified R class because this class declares a field named
     * R. In Java a field obscures a type of the same simple name, so an imported R would be read
     * as that int field and R.id would not compile.
     */
    public static final int actionButton = com.brideto.cashbox.samposone.R.id.actionButton;
    public static final int closeButton = com.brideto.cashbox.samposone.R.id.closeButton;
    public static final int dividerEnd = com.brideto.cashbox.samposone.R.id.dividerEnd;
    public static final int dividerStart = com.brideto.cashbox.samposone.R.id.dividerStart;
    public static final int helpButton = com.brideto.cashbox.samposone.R.id.helpButton;
    public static final int icon = com.brideto.cashbox.samposone.R.id.icon;
    /**
     * inputField, valueEditText and spinner are separate ids, each with its own entry.
     */
    public static final int inputField = com.brideto.cashbox.samposone.R.id.inputField;
    public static final int label = com.brideto.cashbox.samposone.R.id.label;
    public static final int label2 = com.brideto.cashbox.samposone.R.id.label2;
    public static final int labelTextView = com.brideto.cashbox.samposone.R.id.labelTextView;
    public static final int message = com.brideto.cashbox.samposone.R.id.message;
    public static final int messageTextView = com.brideto.cashbox.samposone.R.id.messageTextView;
    public static final int minusButton = com.brideto.cashbox.samposone.R.id.minusButton;
    /**
     * The negative, neutral and positive buttons are three separate dialog button ids. okButton
     * and closeButton further down are separate from them.
     */
    public static final int negativeButton = com.brideto.cashbox.samposone.R.id.negativeButton;
    public static final int neutralButton = com.brideto.cashbox.samposone.R.id.neutralButton;
    /**
     * The number spinner uses its own minus, plus and value ids, distinct from minusButton and
     * plusButton.
     */
    public static final int number_spinner_minus = com.brideto.cashbox.samposone.R.id.number_spinner_minus;
    public static final int number_spinner_plus = com.brideto.cashbox.samposone.R.id.number_spinner_plus;
    public static final int number_spinner_value = com.brideto.cashbox.samposone.R.id.number_spinner_value;
    /**
     * The number pad ids cover the digits 0 to 9 and four more keys: backspace, clear, comma and
     * minus.
     */
    public static final int numpad_backspace = com.brideto.cashbox.samposone.R.id.numpad_backspace;
    public static final int numpad_clear = com.brideto.cashbox.samposone.R.id.numpad_clear;
    public static final int numpad_comma = com.brideto.cashbox.samposone.R.id.numpad_comma;
    public static final int numpad_digit0 = com.brideto.cashbox.samposone.R.id.numpad_digit0;
    public static final int numpad_digit1 = com.brideto.cashbox.samposone.R.id.numpad_digit1;
    public static final int numpad_digit2 = com.brideto.cashbox.samposone.R.id.numpad_digit2;
    public static final int numpad_digit3 = com.brideto.cashbox.samposone.R.id.numpad_digit3;
    public static final int numpad_digit4 = com.brideto.cashbox.samposone.R.id.numpad_digit4;
    public static final int numpad_digit5 = com.brideto.cashbox.samposone.R.id.numpad_digit5;
    public static final int numpad_digit6 = com.brideto.cashbox.samposone.R.id.numpad_digit6;
    public static final int numpad_digit7 = com.brideto.cashbox.samposone.R.id.numpad_digit7;
    public static final int numpad_digit8 = com.brideto.cashbox.samposone.R.id.numpad_digit8;
    public static final int numpad_digit9 = com.brideto.cashbox.samposone.R.id.numpad_digit9;
    public static final int numpad_minus = com.brideto.cashbox.samposone.R.id.numpad_minus;
    public static final int okButton = com.brideto.cashbox.samposone.R.id.okButton;
    public static final int plusButton = com.brideto.cashbox.samposone.R.id.plusButton;
    public static final int positiveButton = com.brideto.cashbox.samposone.R.id.positiveButton;
    public static final int prefixTextView = com.brideto.cashbox.samposone.R.id.prefixTextView;
    public static final int progressBar = com.brideto.cashbox.samposone.R.id.progressBar;
    public static final int rootLayout = com.brideto.cashbox.samposone.R.id.rootLayout;
    public static final int signTextView = com.brideto.cashbox.samposone.R.id.signTextView;
    public static final int spinner = com.brideto.cashbox.samposone.R.id.spinner;
    public static final int suffixTextView = com.brideto.cashbox.samposone.R.id.suffixTextView;
    /**
     * The switch-with-label widget has four separate ids: switchField, plus one each for its
     * switch, its text and its info button.
     */
    public static final int switchField = com.brideto.cashbox.samposone.R.id.switchField;
    public static final int switchWithLabelInfoButton = com.brideto.cashbox.samposone.R.id.switchWithLabelInfoButton;
    public static final int switchWithLabelSwitch = com.brideto.cashbox.samposone.R.id.switchWithLabelSwitch;
    public static final int switchWithLabelText = com.brideto.cashbox.samposone.R.id.switchWithLabelText;
    /**
     * title and titleTextView are two distinct ids.
     */
    public static final int title = com.brideto.cashbox.samposone.R.id.title;
    public static final int titleTextView = com.brideto.cashbox.samposone.R.id.titleTextView;
    public static final int valueEditText = com.brideto.cashbox.samposone.R.id.valueEditText;
    public static final int K = com.brideto.cashbox.samposone.R.id.resIds_K;
    public static final int L = com.brideto.cashbox.samposone.R.id.resIds_L;
    public static final int M = com.brideto.cashbox.samposone.R.id.resIds_M;
    public static final int R = com.brideto.cashbox.samposone.R.id.resIds_R;
    public static final int X = com.brideto.cashbox.samposone.R.id.resIds_X;
    public static final int a0 = com.brideto.cashbox.samposone.R.id.resIds_a0;
    public static final int c = com.brideto.cashbox.samposone.R.id.resIds_c;
    public static final int g = com.brideto.cashbox.samposone.R.id.resIds_g;
    public static final int j = com.brideto.cashbox.samposone.R.id.resIds_j;
    public static final int k = com.brideto.cashbox.samposone.R.id.resIds_k;
    public static final int m = com.brideto.cashbox.samposone.R.id.resIds_m;
    public static final int s = com.brideto.cashbox.samposone.R.id.resIds_s;
    public static final int t = com.brideto.cashbox.samposone.R.id.resIds_t;
}
