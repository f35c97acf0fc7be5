/*
 * Shows the user groups in a list beside an editor for the selected group's name, memo, status,
 * admin flag, cashbox assignment and permissions. All views and actions share one piece of state,
 * currentUserGroup, and an id of -1 means nothing is selected. Before the selection changes, or
 * the group is copied, moved or the screen pauses, pending widget edits are written into the group
 * by saveFieldsToUserGroup. After that, refreshList rebuilds the list and updateDetailsView
 * redraws the editor. A sync listener attached in onResume and detached in onPause reloads the
 * list after a successful sync, and the selected id is kept in the saved state bundle.
 */
package com.brideto.cashbox.view.usergroups;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ListViewWithoutSlider;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;

import app.dialogs.BaseThemedActivity;
import ui.permissions.ItemListAdapter;
import ui.permissions.UserPermissionAdapter;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.db.DbManager;
import app.util.Message;
import app.model.AccessLevel;
import app.model.Cashbox;
import app.model.LicenseManager;
import app.model.RecordType;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.User;
import app.model.UserGroup;
import app.ui2.ActionDialog;
import app.ui2.DefaultActionDialog;
import app.ui2.ToastHelper;
import app.ui2.UiUtils;

import java.util.List;

public class UserGroupsActivity extends BaseThemedActivity
{
    private View newBtn;
    private View deleteBtn;
    private View protocolBtn;
    private TextView userMgmtWarning;
    private ListView userGroupListView;
    /**
     * Starts as, and falls back to, the group returned by getById(-1); handlers test getId() == -1
     * for "no selection", and only its id is kept across recreation under currUserGroupID.
     */
    private UserGroup currentUserGroup;
    
    private EditTextWithLabel userGroupNameInput;
    private ToggleButtonWithScaledImage statusActiveBtn, statusInactiveBtn, statusHiddenBtn;
    private EditTextWithLabel memoInput;
    private ListViewWithoutSlider permissionListView;
    private SwitchWithLabel adminSwitch;
    private SelectionButtonWithLabel cashboxesSelection;
    private TextView entityInfoText;
    private ButtonWithScaledImage copyBtn;
    
    /**
     * Only a successful sync finish reloads the list; every other phase is ignored. It is attached
     * only between onResume and onPause.
     */
    private ServiceSyncHelper.OnSyncFinishedListener  syncListener = new ServiceSyncHelper.OnSyncFinishedListener()
    {
        @Override
        public void onSyncPhaseChanged(ServiceSyncHelper.SyncPhase phase)
        {
            if(phase == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS)
            {
                refreshList();
            }
        }
    };

    /**
     * Guards refreshList against re-entry: a nested call made while a refresh is running returns
     * without doing anything.
     */
    private boolean isRefreshing = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usergroups);
        
        newBtn = findViewById(R.id.newBtn);
        deleteBtn = findViewById(R.id.deleteBtn);
        protocolBtn = findViewById(R.id.protocolBtn);
        userMgmtWarning = findViewById(R.id.userMgmtWarningTextView);
        userGroupListView = findViewById(R.id.userGroupListView);
        
        userGroupNameInput = findViewById(R.id.userGroupTextInput);
        statusActiveBtn = findViewById(R.id.userGroupStatusActiveTgBtn);
        statusInactiveBtn = findViewById(R.id.userGroupStatusInactiveTgBtn);
        statusHiddenBtn = findViewById(R.id.userGroupStatusHiddenTgBtn);
        memoInput = findViewById(R.id.memoEditText);
        permissionListView = findViewById(R.id.permissionListView);
        adminSwitch = findViewById(R.id.isAdminSwitch);
        cashboxesSelection = findViewById(R.id.cashboxesSelectionBtn);
        entityInfoText = findViewById(R.id.entityInfoText);
        copyBtn = findViewById(R.id.copyBtn);
        
        // No selection at first; a saved id, when present, replaces it at the end of onCreate and
        // is applied by the refresh in onResume.
        currentUserGroup = UserGroup.getById( -1 );
        
        userGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The old group must receive its pending edits before currentUserGroup is
                // reassigned, because saveFieldsToUserGroup writes into whatever group is current
                // at the time of the call.
                saveFieldsToUserGroup();
                currentUserGroup = (UserGroup)((ItemListAdapter)userGroupListView.getAdapter()).getItem(position);
                refreshList();
                updateDetailsView();
            } 
        });
        
        userGroupNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Focus changes in either direction commit the name, so the list shows a renamed
                // group at once; nothing is saved while no group is selected.
                if(currentUserGroup.getId() != -1)
                {
                    saveFieldsToUserGroup();
                    refreshList();
                    updateDetailsView();
                }
            }
        });

        adminSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Saved immediately so the redraw can hide or show the permission list for the new
                // admin state.
                saveFieldsToUserGroup();
                updateDetailsView();
            }
        });
        // The cashbox picker allows several choices or none, and its extra button reloads the
        // cashbox list through RefreshClickListener.
        cashboxesSelection.setEntities(RecordType.CASHBOX, Cashbox.collectCashboxNames(false, true), null);
        cashboxesSelection.setMultiselect(true);
        cashboxesSelection.setAllowEmpty(true);
        cashboxesSelection.setAdditionalButtonLabel(getString(R.string.lbl_refresh));
        cashboxesSelection.setAdditionalButtonDrawable(getResources().getDrawable(R.drawable.refresh));
        cashboxesSelection.setOnAdditionalButtonClickListener(new RefreshClickListener());
        cashboxesSelection.setOnSelectionChangedListener(new SelectionButtonWithLabel.SelectionChangedListener()
        {
            @Override
            public void onSelectionCleared()
            {
            }

            @Override
            public void onSelectionChanged(List selectedList)
            {
                // The picker's selection is committed into the group first, then both the editor
                // and the list are redrawn.
                saveFieldsToUserGroup();
                updateDetailsView();
                refreshList();
            }
        });
        
        copyBtn.setOnClickListener((v) -> onCopyBtnClick(v));
        
        if(savedInstanceState != null)
        {
            // If this id is no longer in the list, the refresh in onResume falls back to id -1.
            currentUserGroup = UserGroup.getById(savedInstanceState.getLong("currUserGroupID"));
        }
    }
    
    public void onUserGroupColorViewClick(View v)
    {
    }

    @Override
    protected void onPause()
    {
        // The sync listener is detached before the final save, and DbManager.postProcessData is
        // called only after pending edits have been written to the group.
        ServiceSyncHelper.removeOnSyncFinishedListener(this, syncListener);
        super.onPause();
        
        saveFieldsToUserGroup();
        DbManager.postProcessData();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        // List before details: refreshList can reset currentUserGroup to id -1 when the group is
        // not in the new list, and the details must show that result.
        refreshList();
        updateDetailsView();
        
        ServiceSyncHelper.setOnSyncFinishedListener(this, syncListener);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong("currUserGroupID", currentUserGroup.getId());
    }
    
    /**
     * Builds up to two lines: a notice when no admin user exists, and one when the
     * security-handling setting is anything other than 2, joined by a newline. The link
     * activateUserMgmt sets the setting to 2 if the logged-in user has ALLOWED access to basic
     * settings, otherwise a toast names the missing permission. The view is gone when the text is
     * empty.
     */
    private void updateUserMgmtWarning()
    {
        String warningText = "";
        if(!User.hasAdminUser())
        {
            warningText = getString(R.string.txt_userAdminMissingWarning);
        }
        
        if(Setting.SECURITY_HANDLING.getIntValue() != 2)
        {
            if(warningText.length() > 0)
            {
                warningText += "\n";
            }                
            warningText += getString(R.string.txt_userMgmtNotActive);
        }
        
        UiUtils.setHtmlTextWithLinks(userMgmtWarning, warningText, new UiUtils.UrlClickListener()
        {
            @Override
            public void onUrlClick(String url)
            {
                if(url.equals("activateUserMgmt"))
                {
                    User user = User.getLoggedIn();
                    SettingsMenuItem menuItem = SettingsMenuItem.BASICSETTINGS;
                    if(!user.hasPermission(menuItem, AccessLevel.ALLOWED))
                    {
                        // "$1" in the no-permission text is replaced by the title of the basic
                        // settings menu item.
                        ToastHelper.showMessageText(asBaseActivity(), getString(R.string.lbl_noPermissionFor).replace("$1", getString(menuItem.getTitleRes())));
                    }
                    else
                    {
                        Setting.SECURITY_HANDLING.setLongValue(2L);
                        ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.lbl_enabled), 900);
                    }
                }
            }
        });
        if(warningText.length() > 0)
        {
            userMgmtWarning.setVisibility(View.VISIBLE);
        }
        else
        {
            userMgmtWarning.setVisibility(View.GONE);
        }
    }

    private void refreshList()
    {
        if(isRefreshing)
        {
            return;
        }
        
        isRefreshing = true;

        updateUserMgmtWarning();

        // Scroll position and the first child's pixel offset are taken before the adapter is
        // replaced and restored afterwards, so the list does not jump. Example: first visible row
        // 4 whose top sits 12 px above the padding gives pos 4 and offset -12.
        int pos = userGroupListView.getFirstVisiblePosition();
        View vWithTopOffset = userGroupListView.getChildAt(0);
        int offset = vWithTopOffset == null ? 0 : vWithTopOffset.getTop() - userGroupListView.getPaddingTop();

        // A new adapter is created on each refresh instead of updating the old one, so renamed,
        // copied or reordered groups come from a freshly built list.
        assignListAdapter();

        // A position below 0 means the current group is not in the new list, so the selection is
        // cleared to id -1 rather than left pointing at an unlisted group.
        int currSelIndex = ((ItemListAdapter)userGroupListView.getAdapter()).findPosition(currentUserGroup);
        if(currSelIndex >= 0)
        {
            userGroupListView.setItemChecked(currSelIndex, true);
        }
        else
        {
            currentUserGroup = UserGroup.getById(-1);
        }

        userGroupListView.setSelectionFromTop(pos, offset);

        isRefreshing = false;
    }

    /**
     * Writes only the fields whose widget reports a pending change, so untouched fields leave the
     * model as it is; the selected cashbox names are joined into one string by Cashbox.joinNames.
     * Status is not handled here, because the status toggle handlers set it on the group directly.
     */
    private void saveFieldsToUserGroup()
    {
        if(currentUserGroup.getId() == -1)
        {
            // no user group selected
            return;
        }
        
        if(userGroupNameInput.isUserEdited())
        {
            currentUserGroup.setName(userGroupNameInput.getTextAndResetEdited(true).toString());
        }
        if(memoInput.isUserEdited())
        {
            currentUserGroup.setMemoText(memoInput.getTextAndResetEdited(true).toString());
        }
        if(adminSwitch.getSilentChange())
        {
            currentUserGroup.setAdmin(adminSwitch.isCheckedAndResetSilent(true));
        }
        if(cashboxesSelection.isSelectionPending())
        {
            currentUserGroup.setCashboxes(Cashbox.joinNames(cashboxesSelection.getSelectedList(true)));
        }
    }

    private void assignListAdapter()
    {
        userGroupListView.setAdapter(new ItemListAdapter(this));
    }

    /**
     * Every action button is made visible first and then hidden per permission: CREATE on user
     * groups controls new and copy, DELETE controls delete, and ALLOWED on the protocol menu
     * controls protocol.
     */
    private void updateDetailsView()
    {
        updateUserMgmtWarning();
        
        newBtn.setVisibility(View.VISIBLE);
        copyBtn.setVisibility(View.VISIBLE);
        deleteBtn.setVisibility(View.VISIBLE);
        protocolBtn.setVisibility(View.VISIBLE);

        // handle permissions:
        User loggedInUser = User.getLoggedIn();
        SettingsMenuItem menuItem = SettingsMenuItem.USERGROUPS;
        if(!loggedInUser.hasPermission(menuItem, AccessLevel.CREATE))
        {
            newBtn.setVisibility(View.GONE);
            copyBtn.setVisibility(View.GONE);
        }
        if(!User.getLoggedIn().hasPermission(menuItem, AccessLevel.DELETE))
        {
            deleteBtn.setVisibility(View.GONE);
        }
        if(!User.getLoggedIn().hasPermission(SettingsMenuItem.PROTOCOL, AccessLevel.ALLOWED))
        {
            protocolBtn.setVisibility(View.GONE);
        }
        
        if(currentUserGroup.getId() == -1)
        {
            // no user group selected
            findViewById(R.id.detailsTable).setVisibility(View.INVISIBLE);
            return;
        }
        else
        {
            findViewById(R.id.detailsTable).setVisibility(View.VISIBLE);
        }
        
        entityInfoText.setText(currentUserGroup.describe());
        userGroupNameInput.setTextKeepSelection(currentUserGroup.getName(), true);
        memoInput.setTextKeepSelection(currentUserGroup.getMemoText(), true);
        // Exactly one of the three toggles ends up checked for each handled status; any other
        // status leaves the toggles as they were.
        switch(currentUserGroup.getStatus())
        {
            case ACTIVE:
                statusActiveBtn.setChecked(true);
                statusInactiveBtn.setChecked(false);
                statusHiddenBtn.setChecked(false);
                break;
                
            case INACTIVE:
                statusActiveBtn.setChecked(false);
                statusInactiveBtn.setChecked(true);
                statusHiddenBtn.setChecked(false);
                break;

            case INVISIBLE:
                statusActiveBtn.setChecked(false);
                statusInactiveBtn.setChecked(false);
                statusHiddenBtn.setChecked(true);
                break;
        }
        adminSwitch.setCheckedQuietly(currentUserGroup.isAdmin(), true);
        // Admin groups show no permission list; otherwise a new UserPermissionAdapter for the
        // current group is set on every redraw.
        if(currentUserGroup.isAdmin())
        {
            permissionListView.setVisibility(View.GONE);
        }
        else
        {
            permissionListView.setVisibility(View.VISIBLE);
            permissionListView.setAdapter(new UserPermissionAdapter(this, currentUserGroup));
        }
        
        // cashbox selection needs the network feature and at least license version 3.6
        if(!LicenseManager.hasFeature(LicenseManager.Feature.NETWORK) || !LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6))
        {
            cashboxesSelection.setVisibility(View.GONE);
        }
        else
        {
            cashboxesSelection.setVisibility(View.VISIBLE);
            // The picker's selection is set from the group's stored cashbox names, and newlines in
            // that string are shown as commas on the button. Example: "Front\nBar" is displayed as
            // "Front, Bar".
            cashboxesSelection.setSelectedEntities(Cashbox.selectByNames(cashboxesSelection.getEntityList(), currentUserGroup.getCashboxes()), true);
            if(currentUserGroup.getCashboxes().length() > 0)
            {
                cashboxesSelection.setText(currentUserGroup.getCashboxes().replace("\n", ", "));
            }
        }
    }
    
    /**
     * Pending edits go to the original before it is copied, then the copy becomes current. The
     * localized copy label L is appended unless the name already ends with it, so "Cashiers"
     * becomes "Cashiers L" and copying that again keeps the name; trim drops the leading space
     * when the name was empty.
     */
    private void onCopyBtnClick(View view)
    {
        if(currentUserGroup.getId() == -1)
        {
            // no user group selected
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        
        saveFieldsToUserGroup();
        currentUserGroup = currentUserGroup.copy();
        
        String copyStr = ContextManager.getString(R.string.lbl_copy);
        String name = currentUserGroup.getName();
        if(!name.endsWith(copyStr)) 
        {
            name += " " + copyStr;
            currentUserGroup.setName(name.trim());
        }
        
        refreshList();
        updateDetailsView();
    }
    
    public void onCloseBtnClick(View view)
    {
        // While hideKeyboard returns true the activity stays open and the pending edits are
        // saved; only a press when it returns false closes it.
        if(hideKeyboard(true))
        {
            if(currentUserGroup.getId() != -1)
            {
                saveFieldsToUserGroup();
                updateDetailsView();
                refreshList();
            }
        }
        else
        {
            finish();
        }
    }
    
    /**
     * Deletion is refused while any user still has this group's id, which means every user is
     * loaded on each attempt.
     */
    public void onDeleteBtnClick(View view)
    {
        if(currentUserGroup == UserGroup.getById( -1 ))
        {
            // no user group selected
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }

        // check if the current user group is in use by any user
        List<User> allUsers = User.getAll();
        for(User next : allUsers)
        {
            if(next.getUserGroupID() == currentUserGroup.getId())
            {
                ToastHelper.showMessage(this, R.string.txt_userGroupStillInUse);
                return;
            }
        }
        
        final ActionDialog dialog = new ActionDialog(asBaseActivity());
        dialog.setActionButtonTextRes(R.string.lbl_deleteExclamation);
        dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        dialog.setMessageRes(R.string.txt_dataDeleteWarning);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dlgInterface)
            {
                // The dismiss listener runs however the dialog is closed; only result code 3 marks
                // the group deleted, clears the selection and redraws, and any other result leaves
                // the group untouched.
                if(dialog.getResultCode() == 3)
                {
                    currentUserGroup.markDeleted();
                    ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataDeleteSuccess, 900);
                    currentUserGroup = UserGroup.getById( -1 );
                    refreshList();
                    updateDetailsView();
                }
            }
            
        });
    }
    
    /**
     * Swaps sort indexes with the group listed after the current one; on the last row there is no
     * next group and nothing changes. If both share an index, the current one is first lowered by
     * one so the swap still changes something. Example: current 5, next 5 makes current 4, then
     * next gets 4 and current gets 5.
     */
    public void onDownBtnClick(View view)
    {
        if(currentUserGroup.getId() == -1)
        {
            // no user group selected
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        
        saveFieldsToUserGroup();

        // now swap this user group with the next in the list:
        List<UserGroup> userGroupList = ((ItemListAdapter)userGroupListView.getAdapter()).getItems();
        UserGroup nextUserGroup = null;
        boolean curProductFound = false;
        for(UserGroup next : userGroupList)
        {
            if(curProductFound)
            {
                nextUserGroup = next;
                break;
            }
            if(next.getId() == currentUserGroup.getId())
            {
                curProductFound = true;
            }
        }
        if(nextUserGroup != null)
        {
            if(nextUserGroup.getSortIndex() == currentUserGroup.getSortIndex())
            {
                currentUserGroup.setSortIndex(currentUserGroup.getSortIndex() - 1);
            }

            int nextSortIndex = nextUserGroup.getSortIndex();
            nextUserGroup.setSortIndex(currentUserGroup.getSortIndex());
            currentUserGroup.setSortIndex(nextSortIndex);
            
            refreshList();
            updateDetailsView();
        }
    }
    
    /**
     * A new group starts as an admin group with the localized admin-group name, so its permission
     * list stays hidden until the admin switch is turned off.
     */
    public void onNewBtnClick(View view)
    {
        saveFieldsToUserGroup();
        currentUserGroup = UserGroup.createNext();
        
        currentUserGroup.setAdmin(true);
        currentUserGroup.setName(getString(R.string.lbl_userGroupAdmin));
        refreshList();
        updateDetailsView();
    }
    
    public void onProtocolBtnClick(View view)
    {
        if(currentUserGroup.getId() == -1)
        {
            // no user group selected
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        
        // ProtocolActivity receives the record type code as entityID and the group's id as
        // entityRecordID.
        Intent intent = new Intent(this, ProtocolActivity.class);
        intent.putExtra("entityID", RecordType.USERGROUP.getCode());
        intent.putExtra("entityRecordID", currentUserGroup.getId());
        startActivity(intent);
    }
    
    /**
     * Mirror of onDownBtnClick: prevUserGroup is the row before the current group, or null when
     * the current group is first. If both share an index, the current one is raised by one first.
     * Example: both 7 makes current 8, then prev gets 8 and current gets 7.
     */
    public void onUpBtnClick(View view)
    {
        if(currentUserGroup.getId() == -1)
        {
            // no user group selected
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        
        saveFieldsToUserGroup();

        // now swap this user group with the previous in the list:
        List<UserGroup> userGroupList = ((ItemListAdapter)userGroupListView.getAdapter()).getItems();
        UserGroup prevUserGroup = null;
        for(UserGroup next : userGroupList)
        {
            if(next.getId() == currentUserGroup.getId())
            {
                break;
            }
            prevUserGroup = next;
        }
        if(prevUserGroup != null)
        {
            if(prevUserGroup.getSortIndex() == currentUserGroup.getSortIndex())
            {
                currentUserGroup.setSortIndex(currentUserGroup.getSortIndex() + 1);
            }

            int prevSortIndex = prevUserGroup.getSortIndex();
            prevUserGroup.setSortIndex(currentUserGroup.getSortIndex());
            currentUserGroup.setSortIndex(prevSortIndex);
            
            refreshList();
            updateDetailsView();
        }
    }
    
    /**
     * The three toggles are set by hand so they behave as one radio group; the status goes
     * straight into the model and only the list is refreshed.
     */
    public void onUserGroupStatusActiveTgBtnClick(View view)
    {
        statusActiveBtn.setChecked(true);
        statusInactiveBtn.setChecked(false);
        statusHiddenBtn.setChecked(false);
        currentUserGroup.setStatus(ObjectStatus.ACTIVE);
        
        refreshList();
    }

    public void onUserGroupStatusHiddenTgBtnClick(View view)
    {
        // Same pattern as the active toggle, with INVISIBLE as the stored status.
        statusActiveBtn.setChecked(false);
        statusInactiveBtn.setChecked(false);
        statusHiddenBtn.setChecked(true);
        currentUserGroup.setStatus(ObjectStatus.INVISIBLE);
        
        refreshList();
    }

    public void onUserGroupStatusInactiveTgBtnClick(View view)
    {
        // Same pattern as the active toggle, with INACTIVE as the stored status.
        statusActiveBtn.setChecked(false);
        statusInactiveBtn.setChecked(true);
        statusHiddenBtn.setChecked(false);
        currentUserGroup.setStatus(ObjectStatus.INACTIVE);
        
        refreshList();
    }

    // reloads the cashbox list from the network and reopens the selection afterwards
    class RefreshClickListener implements SelectionButtonWithLabel.AdditionalButtonListener
    {
        @Override
        public void onAdditionalButtonClick()
        {
            // A spinner dialog stays up while Cashbox.refreshCashboxList runs, and the result
            // arrives in handleResult.
            final DefaultActionDialog dialog = new DefaultActionDialog(asBaseActivity());
            dialog.showSpinner(true);
            dialog.setMessageRes(R.string.lbl_waitForResponse);
            dialog.show();
            Cashbox.refreshCashboxList(UserGroupsActivity.this, r -> handleResult(dialog, r));
        }

        private void handleResult(final DefaultActionDialog dialog, final Message result)
        {
            // Nothing is touched once the activity is finishing. A problem result is shown as a
            // toast, but the picker's entities are reloaded either way and the selection dialog is
            // reopened.
            if (!isFinishing())
            {
                dialog.dismiss();
                if (result.isProblem())
                {
                    ToastHelper.showStatus(asBaseActivity(), result);
                }

                cashboxesSelection.setEntities(RecordType.CASHBOX, Cashbox.collectCashboxNames(false, true),
                        null);
                // The save must come before updateDetailsView, because the redraw sets the
                // picker's selection from the group's stored cashboxes and would replace a
                // selection that had not been committed yet.
                saveFieldsToUserGroup();
                updateDetailsView();
                cashboxesSelection.openSelectionDialog();
            }
        }
    }
}
