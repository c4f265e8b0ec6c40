/*
 * Shows one conversation. A MessageBean comes from the arguments, is swapped for its stored copy
 * in MessageManager, and yields the window id, chat type and counterpart address. After a short
 * delayed post, setupViews wires the toolbar, compose bar and RecyclerView, then starts observing
 * ChatViewModel messages for that window. The chat type string (chat, SMS, groupchat, groupalias,
 * groupbroadcast, groupalert, groupchatad) picks which of the compose view, read-only banner,
 * join-room bar, title, subtitle and menu items appear. A ChatUriObserver registered in onStart
 * with MessageManager and RoomManager reacts to update URIs by refreshing the parent container,
 * menu or join bar and re-requesting messages. Sending, calling and room join or leave are built
 * here and handed to UmsClient, CallManager and RoomManager.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.belrito.android.log.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.xsilibrary.data.CallTarget;
import com.driveuc.connect.and.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ChatAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.crop.CropHelper;
import org.belrito.iris.customviews.ChatDividerDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.Member;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.UmsClient;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.ContactManager;
import org.belrito.iris.managers.HubManager;
import org.belrito.iris.managers.MessageManager;
import org.belrito.iris.managers.PresenceHelper;
import org.belrito.iris.managers.PresenceManager;
import org.belrito.iris.managers.RoomInfoManager;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.models.ChatItem;
import org.belrito.iris.ui.dialogs.CallDialogFragment;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.FeatureConfig;
import org.belrito.iris.util.PreferenceStore;
import org.belrito.iris.util.Utility;
import org.belrito.iris.viewmodels.ChatViewModel;
import org.belrito.iris.viewmodels.ContactViewModel;

/**
 * Acts as the click listener for the compose bar, toolbar title and subtitle, adapter rows and the
 * call action view, all dispatched by view id in onClick. It is also the MenuItem listener for the
 * context menus built in onCreateContextMenu.
 */
public class ChatFragment extends BaseFragment implements MenuItem.OnMenuItemClickListener, View.OnClickListener {

    public static final String TAG = "ChatFragment";

    private ChatViewModel chatViewModel;
    private ContactViewModel contactViewModel;
    /**
     * Assigned in onCreateView, so loadMessage, which dereferences it without a check, relies on
     * onCreateView having run first.
     */
    private MessageManager messageStore;
    /**
     * Key passed to ChatViewModel.getMessages and to MessageManager for unread counts, status
     * updates and deleteChat.
     */
    private String windowId;
    private String domain;
    /**
     * Copied from the message type in loadMessage and compared case-insensitively throughout; it
     * drives nearly every layout and menu decision.
     */
    private String chatType;
    /**
     * The other party's address: To for own messages, From otherwise, and for groupchat the room
     * id. It becomes the To of every sent message and the key for RoomManager.isRoomActive.
     */
    private String contactAddress;
    /**
     * Set in updateHeader only when a contact is found, or else from the contact id when empty, so
     * a name from an earlier call is kept if a later lookup fails.
     */
    private String contactName;
    private String contactStatus;
    /**
     * Last known presence; setPresence only overwrites it with non-null beans, and
     * showPresenceState replaces it with a bean built from a state.
     */
    private PresenceBean presence;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ChatAdapter adapter;
    /**
     * Backing list handed to ChatAdapter; onMessagesChanged refills it through the adapter rather
     * than directly.
     */
    private ArrayList<ChatItem> items;
    /**
     * Filled only for groupalias, groupalert and groupbroadcast chats; sendMessage turns it into
     * the de-duplicated JID list on outgoing messages.
     */
    private List<Member> members;
    /**
     * Rebuilt by updateMemberSubtitle with every member except the signed-in user, then handed to
     * the participant screens in showParticipants and the action_user menu case.
     */
    private ArrayList<Contact> participants;
    /**
     * Search text from chatwindowBundle, also passed to ChatAdapter; when non-empty, loadMessage
     * sets pendingMsgId so the list scrolls to the opening message.
     */
    private String queryString;
    private EditText messageEditText;
    private TextView sendButton;
    /**
     * Id of the message to scroll to once; scrollToMessage clears it after its first search, found
     * or not.
     */
    private String pendingMsgId;
    private ImageView helpIcon;
    private TextView replyToView;
    /**
     * The message the chat was opened from, replaced by its stored copy in loadMessage; most
     * derived fields and menu decisions read its type and direction.
     */
    private MessageBean message;
    private View composeView;
    private View readOnlyView;
    private TextView readOnlyMessage;
    /**
     * Read from the arguments; when true, updateHeader leaves the title and presence subtitle
     * untouched, though the member subtitle is still updated.
     */
    private boolean pagingEnabled = false;
    /**
     * Starts true and is ANDed with the chat feature flag and messaging permission in setupViews,
     * so once false it stays false; the text watcher uses it to gate the send button.
     */
    private boolean composeEnabled = true;
    /**
     * Full display height in pixels, refreshed on configuration change; the keyboard detector
     * compares the visible frame against it.
     */
    private int screenHeight;
    private ImageView broadcastIcon;
    private ImageView avatarView;
    private Toolbar toolbar;
    private TextView titleView;
    private TextView subtitleView;
    private View rootView;
    /**
     * Action from chatwindowBundle; the value "join" makes the delayed setup auto-click the join
     * button if its bar is visible.
     */
    private String actionString;
    /**
     * Navigation listener built once in setToolbarNavigation and reused on later calls.
     */
    private View.OnClickListener clickListener;
    /**
     * Created in onCreateView around the shared handler, registered in onStart and unregistered in
     * onStop.
     */
    private ContentObserver contentObserver = null;
    /**
     * Created when the fragment is constructed; it runs the delayed view setup and observer
     * reloads, and onDestroyView removes everything still pending on it.
     */
    private Handler handler = new Handler();
    private TextView joinRoomButton;

    private View joinRoomParent;
    /**
     * Keyboard visibility subscription: created in onStart only when null, disposed and nulled in
     * onStop so the next onStart builds a fresh one.
     */
    private Disposable subscription;

    /**
     * Join request started from the join button; kept so onDestroy can dispose it and hide the
     * progress indicator.
     */
    private Disposable joinRoomSubscription;

    private Button webexJoinRoomButton;
    private RelativeLayout webexJoinRoomLayout;
    private TextView webexMeetingView;
    /**
     * Call target for the counterpart, delivered by xsiObserver; null until the observer first
     * fires, and passed to every CallManager call made here.
     */
    private CallTarget xsiCallTarget;

    private final Observer<List<ChatItem>> messagesObserver = new Observer<List<ChatItem>>() {
        @Override
        public void onChanged(@Nullable final List<ChatItem> messages) {
            // Entry point for every list delivered by the ChatViewModel LiveData observed in the
            // delayed setup.
            onMessagesChanged(messages);
        }
    };

    private final Observer<MessageBean> messageObserver = new Observer<MessageBean>() {
        @Override
        public void onChanged(@Nullable final MessageBean aMessage) {
            // A null delivery is ignored; otherwise the new bean replaces message and the full
            // loadMessage derivation runs again.
            if(aMessage != null) {
                message = aMessage;

                loadMessage();
            }
        }
    };

    private final Observer<CallTarget> xsiObserver = new Observer<CallTarget>() {
        @Override
        public void onChanged(@Nullable CallTarget callTarget) {
            // Kept locally for calls and menus, and also pushed to Utility as the shared current
            // call target.
            xsiCallTarget = callTarget;
            Utility.setCallTarget(callTarget);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the host activity's options menu be prepared by onPrepareOptionsMenu here; the
        // create-chat path in setupViews turns this off again.
        setHasOptionsMenu(true);

        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only inflation and non-view setup happen here; views are looked up later in setupViews,
        // after the delayed post.
        rootView = inflater.inflate(R.layout.chat_layout, container, false);

        // The observer is bound to handler, so its onChange callbacks are delivered through that
        // handler.
        contentObserver = new ChatUriObserver(handler);

        messageStore = MessageManager.getInstance();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (messageStore != null) {
            // Registered under the class simple name, the same key onStop uses to unregister it.
            messageStore.registerObserver(ChatFragment.class.getSimpleName(), contentObserver);
        }

        RoomManager.getInstance().registerObserver(contentObserver);

        // joinRoomButton exists only after setupViews, so the first start skips this; later starts
        // refresh the join bar, since room state may change while stopped.
        if(joinRoomButton != null) {
            updateJoinRoomUi();
        }

        observeKeyboardVisibility();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (messageStore != null) {
            messageStore.unregisterObserver(ChatFragment.class.getSimpleName());
        }

        // The room observer is removed only while the activity is alive, not finishing, and not
        // asking to keep it; otherwise it stays registered after stop.
        if(getActivity() != null && !getActivity().isFinishing()) {
            if(!((HomeScreenActivity)getActivity()).shouldKeepRoomObserver()) {
                RoomManager.getInstance().unregisterObserver(contentObserver);
            }
        }

        // Disposing the keyboard subscription runs its cancellable, which removes the global
        // layout listener from rootView.
        if(subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        subscription = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Analytics.getInstance().trackScreen("Conversation Details");

        super.onViewCreated(view, savedInstanceState);

        // Both view models are scoped to this fragment, so they last as long as the fragment, not
        // the activity.
        chatViewModel = ViewModelProviders.of(this).get(ChatViewModel.class);

        contactViewModel = ViewModelProviders.of(this).get(ContactViewModel.class);

        Bundle args = getArguments();

        // Without arguments nothing is derived and the delayed view setup is never scheduled.
        if (args != null) {
            pagingEnabled = args.getBoolean("pagingEnabled", false);

            message = (MessageBean) args.getSerializable("messageBean");

            loadMessage();
        }

    }

    /**
     * Prefers the copy already in the message store over the passed bean, then derives all
     * per-chat fields from it. For example, if an incoming bean has custom type SMS and a stored
     * copy exists, the stored copy takes over but is given type SMS first, so chatType becomes
     * SMS. With no stored copy, a new bean is built from the passed one.
     */
    private void loadMessage() {
        MessageBean storedMessage = messageStore.getMessage(message.getMsgId());

        if(storedMessage != null) {
            if ("SMS".equalsIgnoreCase(message.getCustomType())) {
                storedMessage.setType(message.getCustomType());
            }

            message = storedMessage;
        } else {
            message = new MessageBean(message);
        }

        windowId = message.getWindowId();

        domain = message.getDomain();

        chatType = message.getType();

        // The counterpart is whoever is not the signed-in user: the recipient for own messages,
        // the sender otherwise.
        if (Utility.isOwnMessage(message)) {
            contactAddress = message.getTo();
        } else {
            contactAddress = message.getFrom();
        }

        // For room chats the address is replaced by the room id from RoomInfoManager, or by the
        // window id when no room id is known, so room calls below use the room key.
        if("groupchat".equalsIgnoreCase(chatType)) {
            String roomName = RoomInfoManager.getInstance().getRoomId(null, contactAddress);
            if(roomName != null) {
                contactAddress = roomName;
            } else {
                contactAddress = message.getWindowId();
            }
        }

        // Requires a chatwindowBundle inside the arguments; queryString and actionString come only
        // from it.
        Bundle preassignedBundle = getArguments().getBundle("chatwindowBundle");

        queryString = (String) preassignedBundle.get("queryString");

        actionString = (String)preassignedBundle.get("actionString");

        if (!TextUtils.isEmpty(queryString)) {
            pendingMsgId = message.getMsgId();
        }

        // Only broadcast-style group types carry an explicit member list that sendMessage must
        // copy onto outgoing messages.
        if (!TextUtils.isEmpty(chatType) && ("groupalias".equalsIgnoreCase(chatType)
                || "groupalert".equalsIgnoreCase(chatType) || "groupbroadcast".equalsIgnoreCase(chatType))) {
            members = message.getMemberList();
        }

        if(message != null) {
            String contactId = message.getContactId();

            // In room chats the call target is looked up by the room address taken from the
            // message direction rather than by the stored contact id.
            if("groupchat".equalsIgnoreCase(chatType)) {
                contactId = message.isSender() ? message.getTo() : message.getFrom();
            }

            contactViewModel.getCallTarget(contactId).observe(this, xsiObserver);
        }

        // View setup waits 210 ms on handler and is skipped if arguments or activity have gone.
        // Views are built before observing messages because onMessagesChanged does nothing while
        // the adapter is still null. onDestroyView removes this callback if it has not run yet.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getArguments() == null || getActivity() == null) {
                    return;
                }

                setupViews(getView());

                chatViewModel.getMessages(windowId).observe(ChatFragment.this, messagesObserver);

                // Honours a requested "join" action only after setupViews has decided whether the
                // join bar is visible.
                if (!TextUtils.isEmpty(actionString) && actionString.equalsIgnoreCase("join")) {
                    joinRoomIfVisible();
                }
            }

        }, 210);

        checkPaging();

        // If RoomManager already reports the room active, it is rejoined.
        resubscribeIfActive();

    }

    private void resubscribeIfActive() {
        // Keyed by contactAddress, which for room chats is the room id set in loadMessage.
        if(RoomManager.getInstance().isRoomActive(contactAddress)) {
            RoomManager.getInstance().rejoinRoom(contactAddress, null);
        }
    }

    /**
     * Looks up every view, applies branding, builds the list and then shows the compose view,
     * read-only banner or join bar according to chatType. It must run after loadMessage has set
     * message, chatType and contactAddress, and the parent must be a ChatContainerFragment that
     * owns the toolbar.
     */
    public void setupViews(View view) {
        boolean isCreateChat = false;

        Bundle args = getArguments();

        if (args != null) {
            Bundle bundle = args.getBundle("chatwindowBundle");

            // A chatwindowBundle fragmentId of 2009 selects the path where the fragment fills the
            // parent's toolbar menu itself instead of using the host options menu.
            isCreateChat = bundle.getInt("fragmentId", -1) == 2009;
        }

        toolbar = ((ChatContainerFragment) getParentFragment()).getToolbar();

        if (isCreateChat) {
            setHasOptionsMenu(false);

            // Clears the old menu and inflates main_menu into the toolbar, then runs
            // onPrepareOptionsMenu on it directly, because the host menu callbacks were turned off
            // just above.
            toolbar.collapseActionView();

            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }

            toolbar.inflateMenu(R.menu.main_menu);

            this.onPrepareOptionsMenu(toolbar.getMenu());
        }

        // Toolbar item clicks go to onOptionsItemSelected on both paths, so toolbar and host menu
        // share one dispatcher.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });

        titleView = toolbar.findViewById(R.id.toolbar_title);

        titleView.setOnClickListener(this);

        subtitleView = toolbar.findViewById(R.id.toolbar_subtitle);

        subtitleView.setOnClickListener(this);

        // Middle ellipsis keeps both ends of long subtitles such as member lists or addresses
        // visible.
        subtitleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        sendButton = view.findViewById(R.id.sendMessage);
        sendButton.setOnClickListener(this);
        // The send button starts disabled; only the text watcher below enables it.
        sendButton.setEnabled(false);

        view.findViewById(R.id.sendMedia).setOnClickListener(this);
        view.findViewById(R.id.sendMediaLayout).setOnClickListener(this);
        view.findViewById(R.id.voiceCommandMsg).setOnClickListener(this);

        composeView = view.findViewById(R.id.composeView);

        readOnlyView = view.findViewById(R.id.readOnlyView);
        // Tapping the banner shows the read-only info dialog through onClick; recipient branches
        // below remove this listener.
        readOnlyView.setOnClickListener(this);

        DynamicBranding.setViewGradientColor(getContext(), readOnlyView, R.color.IncomingChatBalloonBackground);

        helpIcon = view.findViewById(R.id.help);

        Utility.tintImage(helpIcon, R.color.PrimaryBackground);

        readOnlyMessage = view.findViewById(R.id.readOnlyMessage);

        messageEditText = view.findViewById(R.id.messageComposeEdtText);

        DynamicBranding.applyEditTextBranding(messageEditText, R.color.PrimaryContentText);

        // Multi-line sentence-capitalised text; enter-to-send below intercepts the Enter key when
        // that setting is on.
        messageEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
        );

        joinRoomParent = view.findViewById(R.id.joinRoomParent);
        joinRoomButton = view.findViewById(R.id.joinRoomButton);
        joinRoomButton.setTextColor(DynamicBranding.resolveColor(getContext(),R.color.TertiaryBackground));
        joinRoomButton.setText(R.string.join_room);
        joinRoomButton.setOnClickListener(this);

        webexJoinRoomLayout = view.findViewById(R.id.webexJoinRoomLayout);
        webexJoinRoomButton = view.findViewById(R.id.webexJoinRoomButton);
        webexJoinRoomButton.setTextColor(DynamicBranding.resolveColor(getContext(),R.color.PrimaryButtonReverse));
        webexJoinRoomButton.setOnClickListener(this);
        webexMeetingView = view.findViewById(R.id.webex_meeting);

        DynamicBranding.setButtonColor(getActivity(), webexJoinRoomButton);

        if (composeEnabled) {
            // Both the feature flag and the messaging permission must hold; the check is skipped
            // once composeEnabled is already false.
            composeEnabled = FeatureConfig.getInstance().isChatEnabled() && Utility.isMessagingAllowed();
        }

        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text enables sending, including whitespace; onClick trims the body
                // and ignores it if nothing remains. For example, "  " enables the button, but
                // tapping it sends nothing.
                if (!TextUtils.isEmpty(s.toString()) && composeEnabled) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }
        });

        view.findViewById(R.id.list_content_view).setOnClickListener(this);

        recyclerView = view.findViewById(R.id.chat_listView);

        recyclerView.setBackgroundColor(DynamicBranding.resolveColor(getContext(),R.color.ChatBackground));
        // Taken from rootView rather than the passed view.
        broadcastIcon = rootView.findViewById(R.id.broadcast);

        items = new ArrayList<>();

        // The adapter shares the items list and gets this fragment as its click listener, which is
        // how balloon, profile and resend taps reach onClick.
        adapter = new ChatAdapter(getActivity(), items, queryString, this);

        layoutManager = new WrapContentLinearLayoutManager(getHostContext());

        // Rows fill from the top; reaching the newest message is done by explicit scrolls in
        // scrollToMessage and scrollToBottom.
        layoutManager.setStackFromEnd(false);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Extra bottom space below the last item
                if (parent.getChildAdapterPosition(view) == Objects.requireNonNull(parent.getAdapter()).getItemCount() - 1) {
                    // The 60 is raw pixels, not scaled by density; requireNonNull relies on the
                    // adapter, set below, being attached before the first layout.
                    outRect.bottom = 60;
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addItemDecoration(new ChatDividerDecoration(getContext(), R.drawable.chat_list_divider));

        recyclerView.setAdapter(adapter);

        // Disable change and move animations.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();

        // DefaultItemAnimator extends SimpleItemAnimator, so this branch runs; it keeps
        // notifyDataSetChanged refreshes from cross-fading rows.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);

            ((SimpleItemAnimator) itemAnimator).setChangeDuration(0);

            ((SimpleItemAnimator) itemAnimator).setMoveDuration(0);
        }

        // Reply link shown only to recipients of a groupbroadcast that has a known sender.
        replyToView = view.findViewById(R.id.replyTo);

        replyToView.setTextColor(DynamicBranding.resolveColor(getContext(),R.color.PrimaryButton));

        checkPaging();

        // Runs after titleView and subtitleView exist, since updateHeader writes to them directly.
        updateHeader(message);

        Utility.tintImage(broadcastIcon, R.color.DimmedText);

        if (!TextUtils.isEmpty(chatType)) {

            Logger.e(TAG, "Chat Type "+chatType);

            // SMS chats show the raw address as title and a fixed SMS subtitle, whatever
            // updateHeader set earlier.
            if("SMS".equalsIgnoreCase(chatType)) {
                if(avatarView != null)avatarView.setVisibility(View.GONE);

                messageEditText.setHint(R.string.new_sms_message_hint);

                titleView.setText(contactAddress);

                subtitleView.setVisibility(View.VISIBLE);

                subtitleView.setText(getString(R.string.sms_message));

            } else if (!chatType.equalsIgnoreCase("chat") && !chatType.equalsIgnoreCase(("groupalias"))) {
                // Every type except chat, groupalias and SMS lands in this chain. When the
                // disableBroadcast resource is true, broadcast and alert types skip their own
                // branches and fall to the final read-only branch.
                if (chatType.equalsIgnoreCase("groupbroadcast") && !getResources().getBoolean(R.bool.disableBroadcast)) {
                    // The sender of a broadcast gets the compose bar with the broadcast hint and
                    // icon; unlike the alert case, the read-only view is also left visible.
                    if (Utility.isOwnMessage(message)) {
                        readOnlyView.setVisibility(View.VISIBLE);

                        composeView.setVisibility(View.VISIBLE);

                        messageEditText.setHint(getString(R.string.broadcast_hint));

                        broadcastIcon.setVisibility(View.VISIBLE);
                    } else {
                        // Recipients cannot write into a broadcast: compose is hidden, the one-way
                        // banner loses its click and help icon, and a reply link offers a private
                        // chat with the sender.
                        composeView.setVisibility(View.GONE);

                        readOnlyView.setVisibility(View.VISIBLE);

                        readOnlyView.setOnClickListener(null);

                        readOnlyMessage.setText(getString(R.string.one_way));

                        readOnlyMessage.setTextColor(DynamicBranding.resolveColor(readOnlyMessage.getContext(),R.color.DimmedText));

                        helpIcon.setVisibility(View.GONE);

                        if (message != null && !TextUtils.isEmpty(message.getFrom())) {
                            // Names the sender by contactName from updateHeader, falling back to
                            // the raw From address.
                            replyToView.setText(String.format(getString(R.string.reply_to), !TextUtils.isEmpty(contactName) ? contactName : message.getFrom()));

                            replyToView.setVisibility(View.VISIBLE);

                            replyToView.setOnClickListener(this);
                        }
                    }
                } else if (chatType.equalsIgnoreCase("groupalert") && !getResources().getBoolean(R.bool.disableBroadcast)) {
                    // Alerts are one-way in both directions: the sender composes with the
                    // read-only view hidden, while recipients get a one-way banner and no reply
                    // link.
                    if (Utility.isOwnMessage(message)) {
                        readOnlyView.setVisibility(View.GONE);
                        composeView.setVisibility(View.VISIBLE);
                        messageEditText.setHint(getString(R.string.broadcast_hint));
                        broadcastIcon.setVisibility(View.VISIBLE);
                    } else {
                        composeView.setVisibility(View.GONE);
                        readOnlyView.setVisibility(View.VISIBLE);
                        readOnlyMessage.setText(R.string.one_way);
                        readOnlyView.setOnClickListener(null);
                        readOnlyMessage.setTextColor(DynamicBranding.resolveColor(readOnlyMessage.getContext(),R.color.DimmedText));
                        helpIcon.setVisibility(View.GONE);
                    }
                } else if (chatType.equalsIgnoreCase("groupchat")) {
                    // Room chats depend on room type and active state, which updateJoinRoomUi
                    // resolves.
                    updateJoinRoomUi();
                } else {
                    // Remaining types, such as groupchatad, or broadcast and alert when the
                    // disableBroadcast resource is true, become read-only. The info click and help
                    // icon are kept only for types other than broadcast and alert.
                    composeView.setVisibility(View.GONE);
                    readOnlyView.setVisibility(View.VISIBLE);
                    readOnlyView.setOnClickListener(chatType.equalsIgnoreCase("groupbroadcast") || chatType.equalsIgnoreCase("groupalert") ? null : this);
                    readOnlyMessage.setText(getString(R.string.read_only));
                    readOnlyMessage.setTextColor(DynamicBranding.resolveColor(readOnlyMessage.getContext(),R.color.DimmedText));
                    helpIcon.setVisibility(chatType.equalsIgnoreCase("groupbroadcast") || chatType.equalsIgnoreCase("groupalert") ? View.GONE : View.VISIBLE);
                }
            } else {
                // Plain chat and groupalias conversations get the normal compose bar.
                readOnlyView.setVisibility(View.GONE);

                composeView.setVisibility(View.VISIBLE);

                messageEditText.setHint(getString(R.string.chat_hint));

                broadcastIcon.setVisibility(View.GONE);

            }
        }

        if (Utility.isEnterToSendEnabled()) {
            // onKey sees both key-down and key-up for Enter. The first one sends, and sendMessage
            // clears the field, which makes the watcher disable the button, so the second one
            // falls through and returns false.
            messageEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (sendButton.isEnabled() && keyCode == KeyEvent.KEYCODE_ENTER) {
                        sendButton.performClick();
                        return true;
                    }

                    return false;
                }
            });

            messageEditText.setOnEditorActionListener(Utility.createEditorActionListener(messageEditText));
        }
    }

    /**
     * Presence is shown only for one-to-one chat; it is reapplied from the stored bean or hidden
     * when presence is disabled.
     */
    private void updatePresenceUi() {
        if (getActivity() != null && !TextUtils.isEmpty(chatType)) {
            if ("chat".equalsIgnoreCase(chatType)) {
                if (PresenceManager.getInstance().isPresenceEnabled(getActivity())) {
                    setPresence(presence);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Two independent checks: the media icon gets the profile menu with its clear item hidden,
        // while rootView or the call action view gets the dialing menu plus the Bundle stored in
        // its tag.
        MenuInflater inflater = getActivity().getMenuInflater();
        Bundle data = null;

        if (v.getId() == R.id.sendMedia) {
            menu.setHeaderTitle(getString(R.string.send_media));

            inflater.inflate(R.menu.user_profile_menu, menu);

            menu.findItem(R.id.clear).setVisible(false);
        }

        if (v == rootView || v.getId() == R.id.action_call) {
            inflater.inflate(R.menu.dialing_service_menu, menu);

            data = (Bundle) v.getTag(R.id.data);
        }

        // The tag Bundle is attached to every item as an intent extra so onMenuItemClick can read
        // its dialRoom flag; all items get this fragment as their listener.
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            if (data != null) {
                Intent intent = new Intent();
                intent.putExtra("menuItemView", data);
                menu.getItem(i).setIntent(intent);
            }

            menu.getItem(i).setOnMenuItemClickListener(ChatFragment.this);
        }
    }

    private void checkPaging() {
        if (pagingEnabled) {

        }
    }

    /**
     * Sets the toolbar title and subtitle for the chat type. It returns early when detached or
     * being removed, because it calls getString and touches views.
     */
    private void updateHeader(MessageBean message) {
        if (getActivity() == null) {
            return;
        }

        if (isRemoving()) {
            return;
        }

        if (!TextUtils.isEmpty(chatType)) {
            Contact contact;

            String contactId = message.getContactId();

            if ("groupchat".equalsIgnoreCase(chatType)) {
                // In room chats the header resolves the room owner from the message sender.
                contactId = message.getFrom();
            }

            // Looks up the contact directory first; for SMS chats with no match it falls back to
            // the SMS contact store. The status text is taken only from a directory contact.
            contact = !TextUtils.isEmpty(contactId) ? ContactManager.getInstance().getContact(contactId) : null;

            if(contact == null) {
                if ("SMS".equalsIgnoreCase(chatType)) {
                    contact = ContactManager.getInstance().getSmsContact(message.getContactId());
                }
            } else {
                contactStatus = contact.getStatusInfo() != null ? contact.getStatusInfo().getStatusText() : null;
            }

            if (contact != null) {
                contactName = Utility.getDisplayName(contact);
            }

            // With no display name yet, the raw contact id is shown, so the title is never left
            // empty by this step.
            if (TextUtils.isEmpty(contactName)) {
                contactName = message.getContactId();
            }

            // In paging mode the title and subtitle are left as they are; only the member subtitle
            // below is applied.
            if (!pagingEnabled) {
                subtitleView.setVisibility(View.GONE);

                if (chatType.equalsIgnoreCase("groupalias")) {
                    titleView.setText(getString(R.string.group_messaging));

                    subtitleView.setVisibility(View.GONE);
                } else if (chatType.equalsIgnoreCase("groupbroadcast") || chatType.equalsIgnoreCase("groupalert")) {
                    // The sender of a broadcast or alert sees a company or regular broadcast
                    // title, plus a subtitle that tells reply-enabled broadcasts from one-way
                    // alerts.
                    if(Utility.isOwnMessage(message)) {
                        if (Utility.isCompanyAddress(message.getTo())) {
                            titleView.setText(getString(R.string.company_broadcast));
                        } else {
                            titleView.setText(getString(R.string.broadcast));
                        }

                        subtitleView.setVisibility(View.VISIBLE);

                        if (message != null && message.getType().equalsIgnoreCase("groupbroadcast")) {
                            subtitleView.setText(R.string.broadcast_with_reply);
                        } else {
                            subtitleView.setText(R.string.broadcast_one_way_message);
                        }
                    } else {
                        // Recipients see the sender's name and, when present, their status text.
                        titleView.setText(contactName);

                        if(!TextUtils.isEmpty(contactStatus)) {
                            subtitleView.setText(contactStatus);

                            subtitleView.setVisibility(View.VISIBLE);
                        }
                    }

                }  else if (message.getType().equalsIgnoreCase("groupchatad")) {
                    titleView.setText(getString(R.string.group_chat));

                    subtitleView.setVisibility(View.GONE);
                } else if ("groupchat".equalsIgnoreCase(chatType)) {
                    // A room whose sender id equals the signed-in user id is titled as the user's
                    // own room; otherwise the owner's name is put into the others-room string.
                    if (contactId.equalsIgnoreCase(UmsClient.getInstance().getUserId())) {
                        titleView.setText(getString(R.string.my_room));
                    } else {
                        titleView.setText(String.format(getString(R.string.others_room), contactName));
                    }

                } else {
                    titleView.setText(contactName);

                    // With no presence known yet, a pending placeholder is shown; it also replaces
                    // the presence field, so later calls take the setPresence path.
                    if (presence == null) {
                        showPresenceState(PresenceBean.PresenceState.PRESENCE_PENDING);
                    } else {
                        setPresence(presence);
                    }

                }
            }
        }

        updateMemberSubtitle(message);
    }

    /**
     * Builds a subtitle of up to two member names plus a count of the rest. It applies to
     * groupalias chats, and to broadcasts or alerts the user sent to a non-company address. For
     * example, members [me, A, B, C] give three participants; "A, B" is listed and the more-users
     * string adds 1.
     */
    public void updateMemberSubtitle(MessageBean message) {
        if (!TextUtils.isEmpty(chatType)) {
            String memberTitle = "";

            boolean showMemberTitle = chatType.equalsIgnoreCase("groupalias");

            if (showMemberTitle == false) {
                if (chatType.equalsIgnoreCase("groupbroadcast") || chatType.equalsIgnoreCase("groupalert")) {
                    showMemberTitle = !Utility.isCompanyAddress(message.getTo());
                }

                if (showMemberTitle) {
                    if(!Utility.isOwnMessage(message)) {
                        showMemberTitle = false;
                    }
                }
            }

            if (showMemberTitle) {
                List<Member> memberJIDS = message.getMemberList();

                // The same list object is reused and cleared, so anything still holding it sees
                // the new contents.
                if (participants == null) {
                    participants = new ArrayList<>();
                } else {
                    participants.clear();
                }

                if (memberJIDS != null) {
                    int count = 0;

                    for(int i = 0; i < memberJIDS.size(); i++) {
                        Member member = memberJIDS.get(i);

                        String id = member.getAddress();

                        // The signed-in user is left out of both the title and the participants
                        // list.
                        if (!id.equalsIgnoreCase(UmsClient.getInstance().getUserId())) {
                            Contact contact = ContactManager.getInstance().getContact(id);

                            // Falls back from an exact lookup to a search, then to a bare Contact
                            // holding only the id, so every member still appears in participants.
                            if (contact == null) {
                                contact = ContactManager.getInstance().findContact(id);
                            }

                            if(contact == null) {
                                contact = new Contact();

                                contact.setContactId(id);

                                contact.setJid(id);
                            }

                            String displayName = Utility.getShortDisplayName(contact, true);

                            // Only the first two names are listed, the rest are counted
                            if (count < 2) {
                                if (count > 0) {
                                    memberTitle += ", ";
                                }

                                // Uses the short display name, or the raw id when it is empty.
                                if (!TextUtils.isEmpty(displayName)) {
                                    memberTitle += displayName;
                                } else {
                                    memberTitle += id;
                                }

                                count++;
                            }

                            participants.add(contact);
                        }
                    }

                    // Beyond two participants the list is wrapped in the more-users string with
                    // the remaining count; a count of exactly two adds nothing.
                    if (participants.size() - 2 > 0) {
                        memberTitle = String.format(getString(R.string.group_name_more_user), memberTitle, String.valueOf(participants.size() - 2));
                    }
                }
            }

            // An empty title leaves whatever subtitle updateHeader set; otherwise the activity
            // adjusts both toolbar titles to fit.
            if (subtitleView != null && !TextUtils.isEmpty(memberTitle)) {

                subtitleView.setVisibility(View.VISIBLE);

                subtitleView.setText(memberTitle);

                ((HomeScreenActivity) getActivity()).adjustToolbarTitles(subtitleView, titleView);
            }
        }
    }

    @Override
    public void onPresenceChanged(boolean isActive) {
        // Presence changes re-run the one-to-one presence display.
        updatePresenceUi();
    }

    /**
     * Replaces the adapter contents with the delivered list. For a non-empty list it scrolls and
     * marks the chat read.
     */
    public void onMessagesChanged(final List<ChatItem> messages) {
        if (adapter != null) {
            adapter.clearItems();

            if (messages != null && messages.size() > 0) {

                onChatReady();

                adapter.addItems(messages);

                adapter.notifyDataSetChanged();

                // Scrolling is posted so it runs after the RecyclerView has laid out the newly
                // added rows.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToMessage(messages);
                    }
                });

                // Messages count as read only when no call dialog is showing. Then unread messages
                // for this window are marked read in the store and in the recent chats list.
                CallDialogFragment dialogFragment =
                        (CallDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("calldialogfragment");

                if (getActivity() != null && !getActivity().isFinishing() && (dialogFragment == null || dialogFragment.getDialog() == null || dialogFragment.getDialog().isShowing() == false)) {
                    if (message != null && MessageManager.getInstance().getUnreadCount(message.getWindowId()) > 0) {
                        messageStore.updateStatus(message.getWindowId(), MessageBean.STATUS_READ);

                        RecentChatsFragment rFragment = (RecentChatsFragment) getActivity().getSupportFragmentManager().findFragmentByTag(RecentChatsFragment.TAG);

                        if (rFragment != null) {
                            rFragment.updateChatStatus(message.getWindowId(), MessageBean.STATUS_READ);
                        }
                    }
                }
            }
        }
    }

    public void onChatReady() {

    }

    /**
     * Jumps to the pending message from a search when one is set, otherwise to the last row.
     * pendingMsgId is cleared after one search even if no row matched, so later updates go to the
     * bottom.
     */
    private void scrollToMessage(List<ChatItem> messages) {
        if (messages.size() > 0) {
            if (pendingMsgId != null) {
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i) instanceof MessageBean) {
                        MessageBean mb = (MessageBean) messages.get(i);

                        if (mb.getMsgId().equals(pendingMsgId)) {
                            adapter.notifyDataSetChanged();

                            recyclerView.scrollToPosition(i);

                            break;
                        }
                    }
                }

                pendingMsgId = null;
            } else {
                recyclerView.scrollToPosition(messages.size() - 1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Bundle bundle;

        switch (v.getId()) {
            // Room type 1 joins through RoomManager, showing a progress indicator and the joining
            // label; its result handlers hide the progress. Any other type opens the room URL from
            // RoomInfoManager, or shows a toast when none is known.
            case R.id.joinRoomButton: {
                Logger.d(TAG, "Onclick of Join Room");
                String roomAddress = message.isSender() ? message.getTo() : message.getFrom();

                int roomType = RoomInfoManager.getInstance().getRoomType(roomAddress);

                if (roomType == 1) {
                    joinRoomButton.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.joining_room);

                    Observable joinRoomObs = RoomManager.getInstance().joinRoom(getActivity(), roomAddress, contactAddress, null);

                    Utility.showProgress(getActivity(), "");

                    // Kept so onDestroy can dispose an unfinished join.
                    joinRoomSubscription = joinRoomObs.subscribe(result -> onJoinRoomSuccess(result), error -> onJoinRoomError(error));
                } else {
                    String webexURL = RoomInfoManager.getInstance().getWebexUrl(null, roomAddress);

                    if (!TextUtils.isEmpty(webexURL)) {
                        Utility.openUrl(webexURL);
                    } else {
                        Logger.d(TAG, "Webex url is empty");

                        Utility.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
                    }
                }

                break;
            }
            case R.id.replyTo:
                startReply();
                break;
            case R.id.action_call:
                // Room chats with a dialing choice open the dialing context menu with dialRoom
                // true, so the chosen item becomes a room call in onMenuItemClick. Otherwise a
                // voice call (type 1) starts directly.
                if (chatType.equalsIgnoreCase("groupchat")) {
                    if(CallManager.getInstance().hasDialingChoice(xsiCallTarget)) {
                        bundle = new Bundle();
                        bundle.putBoolean("dialRoom", true);

                        Utility.showDialingMenu(this, v, bundle);
                    } else {
                        CallManager.getInstance().callRoom(getActivity(), xsiCallTarget, 1);
                    }
                } else {
                    CallManager.getInstance().call(getActivity(), xsiCallTarget, 1);
                }
                break;
            // Taps on the list background or message rows clear any selection in the adapter.
            case R.id.list_content_view:
            case R.id.baloonRootItem:
            case R.id.incoming_root:
            case R.id.timeGap:
            case R.id.roomInfoView:
                if (adapter != null) {
                    adapter.dismissSelection();
                }
                break;
            case R.id.sendMessage:
                String body = messageEditText.getText().toString();

                // Whitespace-only text is dropped here even though the watcher enabled the button.
                if (body.trim().length() > 0) {
                    sendMessage(body, null);
                } else {
                    Logger.d(TAG, "Empty chat messages are ignored.");
                }
                break;

            case R.id.chatProfile:
                // The adapter stores the tapped MessageBean as the view's tag.
                openParticipantProfile((MessageBean) v.getTag());
                break;

            // Shows the read-only explanation dialog; the host activity must be a BaseActivity.
            case R.id.readOnlyView:
                ((BaseActivity) getActivity()).showInfoDialog(getString(R.string.read_only_chat), getString(R.string.read_only_message));
                break;
            case R.id.msgSendErrorImg:
                onResendClick(v);
                break;

            case R.id.toolbar_title:
                // The title opens the profile of the counterpart derived from message direction.
                openProfileAsync(message.isSender() ? message.getTo() : message.getFrom());
                break;

            case R.id.toolbar_subtitle:
                Logger.d(TAG, "Onclick of toolbar Subtitle to show Participants");

                showParticipants();
                break;
            case R.id.sendMedia:
                Logger.d(TAG, "Onclick of Camera Icon");

                Utility.showMediaMenu(this, v);
                break;

            case R.id.sendMediaLayout:
                // The wrapper layout passes its inner icon, so onCreateContextMenu sees the
                // sendMedia id and builds the media menu.
                View sendMedia = v.findViewById(R.id.sendMedia);

                Utility.showMediaMenu(this,sendMedia);

                break;

            case R.id.voiceCommandMsg:
                Logger.d(TAG, "Onclick of Voice Icon");

                // Request code 1234 is matched in onActivityResult. Up to five results are
                // requested, but only the first fills the compose field, and the language is fixed
                // to en-US.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_now));
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

                startActivityForResult(intent, 1234);
                break;
            case R.id.webexJoinRoomButton:
                Logger.d(TAG, "Onclick of Webex Metting Room");

                // Same room address and URL handling as the join button path for type 2 rooms.
                String webexRoomAddress = message.isSender() ? message.getTo() : message.getFrom();

                String webexRoomUrl = RoomInfoManager.getInstance().getWebexUrl(null, webexRoomAddress);

                if (!TextUtils.isEmpty(webexRoomUrl)) {
                    Utility.openUrl(webexRoomUrl);
                } else {
                    Logger.d(TAG, "Webex url is empty");

                    Utility.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
                }
                break;
        }

    }

   /**
    * Shows an error and hides the progress. If the room did not become active anyway, the compose
    * bar is hidden and the join bar returns with its normal label.
    */
   private void onJoinRoomError(Object error) throws Exception {
        Utility.showToast(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG);

        Utility.hideProgress();

        if(!RoomManager.getInstance().isRoomActive(contactAddress)) {
            composeView.setVisibility(View.GONE);

            setJoinRoomVisibility(View.VISIBLE);

            joinRoomButton.setText(R.string.join_room);
        }
    }
    /**
     * Only hides the progress indicator; it does not touch the join bar.
     */
    private static void onJoinRoomSuccess(Object success) throws Exception {
        Utility.hideProgress();
    }

    @Override
    public int[] getActionIds() {
        // Reports the call action to the base fragment as the toolbar action this chat provides.
        return new int[]{R.id.action_call};
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Room chats use the address from message direction; other chats use the stored contact
        // id. Its room type gates most call and room items below.
        String roomAddres = "groupchat".equalsIgnoreCase(message.getType()) ? message.isSender() ? message.getTo() : message.getFrom() :  message.getContactId();

        int roomType = RoomInfoManager.getInstance().getRoomType(roomAddres);

        MenuItem item = menu.findItem(R.id.action_call);

        // Menus without a call item skip all customisation. Once past here, the items looked up
        // below, such as delete_chat, action_profile and action_view_participants, must exist in
        // the menu.
        if(item == null) {
          return;
        }

        MenuItemCompat.setContentDescription(item, getString(R.string.call));

        if (!TextUtils.isEmpty(chatType) && chatType.equalsIgnoreCase("groupchat")) {
            item.setIcon(R.drawable.action_top_nav_call_room_icon);

            MenuItemCompat.setContentDescription(item, getString(R.string.call_room));
        }

        super.onPrepareOptionsMenu(menu);

        MenuItem delChat = menu.findItem(R.id.delete_chat);

        // The delete item title is a span coloured with the branded red across its whole length.
        SpannableString s = new SpannableString(getString(R.string.delete));

        int color = DynamicBranding.resolveColor(getContext(),R.color.SymbolicRed);
        
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        
        delChat.setTitle(s);
        
        delChat.setVisible(true);

        // This local shadows the participants field within this method.
        MenuItem participants = menu.findItem(R.id.action_view_participants);

        MenuItemCompat.setContentDescription(participants, getString(R.string.view_participants));

        MenuItem viewUser = menu.findItem(R.id.action_profile);

        viewUser.setVisible(false);

        MenuItemCompat.setContentDescription(viewUser, getString(R.string.profile));

        String myId = UmsClient.getInstance().getUserId();

        if (!TextUtils.isEmpty(chatType)) {
            // For rooms not owned by the user, the call item depends on call service plus room
            // type 1 when MyRoom is enabled, or plus dialability when it is not.
            if (chatType.equalsIgnoreCase("groupchatad") && (message.getFrom() == null || (message.getFrom() != null && !message.getFrom().equalsIgnoreCase(myId)))) {

                if (Utility.isMyRoomEnabled()) {
                    item.setVisible(RoomInfoManager.getInstance().hasCallService(xsiCallTarget) && roomType == 1);
                } else {
                    item.setVisible(RoomInfoManager.getInstance().hasCallService(xsiCallTarget) && RoomInfoManager.getInstance().isRoomDialable(xsiCallTarget));
                }
            } else if (chatType.equalsIgnoreCase("chat")) {
                // Only one-to-one chats get the room, video, profile, shared content and join or
                // leave items.
                MenuItem joinRoomItem = menu.findItem(R.id.action_mark);

                joinRoomItem.setTitle(Utility.hasRoom(roomAddres) ? getString(R.string.join_room) : getString(R.string.call_room));

                // && binds tighter than ||, so the item shows for MyRoom with type 1, or without
                // MyRoom when the target is dialable.
                if (Utility.isMyRoomEnabled() && roomType == 1 || !Utility.isMyRoomEnabled() && RoomInfoManager.getInstance().isRoomDialable(xsiCallTarget)) {
                    joinRoomItem.setVisible(true);
                } else {
                    joinRoomItem.setVisible(false);
                }

                if(CallManager.getInstance().isVideoCallEnabled()) {
                    menu.findItem(R.id.action_video_call).setVisible(true);
                } else {
                    menu.findItem(R.id.action_video_call).setVisible(false);
                }

                menu.findItem(R.id.view_profile).setVisible(true);

                menu.findItem(R.id.get_new_msg).setVisible(false);

                menu.findItem(R.id.cancel).setVisible(false);

                item.setVisible(true);

                // Shared content appears only when supported, the hub is on and enabled in
                // preferences, and the parent is on page 0.
                if (Utility.isSharedContentSupported() && HubManager.getInstance().isEnabled() && ((ChatContainerFragment) getParentFragment()).getCurrentPage() == 0 && PreferenceStore.getBoolean("HUB_ENABLED", true)) {
                    menu.findItem(R.id.shared_content).setVisible(true);
                }

                // The action_new_broadcast item is reused as the room item: type 2 shows Join
                // Room, which opens the URL; type 1 shows Leave or Join depending on whether the
                // room id is active; other types hide it.
                MenuItem broadcastItem = menu.findItem(R.id.action_new_broadcast);

                broadcastItem.setVisible(true);

                if (roomType == 2) {
                    broadcastItem.setTitle(getString(R.string.join_room));
                } else if (roomType == 1) {
                    Logger.d(TAG, "MyRoom is enabled showing Join Room option");

                    String roomAddress = message.isSender() ? message.getTo() : message.getFrom();

                    String roomId = RoomInfoManager.getInstance().getRoomId(null, roomAddress);

                    if (RoomManager.getInstance().isRoomActive(roomId)) {
                        Logger.d(TAG, "Room is Active setting menu item name to - Leave Room");

                        broadcastItem.setTitle(getString(R.string.menu_leave_room));
                    } else {
                        Logger.d(TAG, "Room is not Active setting menu item name to - Join Room");

                        broadcastItem.setTitle(getString(R.string.join_room));
                    }
                } else {
                    Logger.d(TAG, "MyRoom is disabled hiding Join Room option");

                    broadcastItem.setVisible(false);
                }
            } else if (chatType.equalsIgnoreCase("groupbroadcast") || chatType.equalsIgnoreCase("groupalert")) {
                // Broadcasts and alerts show participants only to a sender addressing a
                // non-company list, show the profile only to recipients, and always hide the call
                // item.
                if (!Utility.isCompanyAddress(contactAddress)) {
                    if(Utility.isOwnMessage(message)) {
                        participants.setVisible(true);
                    }
                }

                if(!Utility.isOwnMessage(message)) {
                    menu.findItem(R.id.view_profile).setVisible(true);
                }

                item.setVisible(false);
            } else if(chatType.equalsIgnoreCase("groupchat")) {
                // Room chats can be called only with call service and room type 1.
                item.setVisible(RoomInfoManager.getInstance().hasCallService(xsiCallTarget) && roomType == 1);
            } else {
                item.setVisible(true);
            }

            // A second pass runs after the first chain: groupalias shows participants and hides
            // the call item that the first chain's final else had made visible.
            if (chatType.equalsIgnoreCase("groupalias")) {
                participants.setVisible(true);

                item.setVisible(false);
            } else if(chatType.equalsIgnoreCase("groupchat")) {
                // In the user's own room, a guest link copy item appears only with rooms support,
                // guest client config, a non-empty link and room type 1. In other rooms, call and
                // chat items are titled with the owner's first and last names when both are known.
                menu.findItem(R.id.get_new_msg).setVisible(false);

                Contact contact = null;

                String contactId = roomAddres;

                if(!TextUtils.isEmpty(contactId) && contactId.equalsIgnoreCase(UmsClient.getInstance().getUserId())) {
                    String guestJoinLink = RoomManager.getInstance().getGuestJoinLink();

                    MenuItem copyGuestJoinLinkItem = menu.findItem(R.id.action_copy_guest_join_link);

                    ConfigDetailsBean bean = Utility.getConfigDetails();

                    if(RoomInfoManager.getInstance().isRoomsSupportEnabled() && bean.isGuestClientEnabled() && !TextUtils.isEmpty(guestJoinLink) && 1 == roomType) {
                        Logger.d(TAG, "Rooms support is enabled");

                        copyGuestJoinLinkItem.setVisible(true);
                    } else {
                        copyGuestJoinLinkItem.setVisible(false);
                    }

                } else {
                    if(contactId != null) {
                        contact = ContactManager.getInstance().getContact(contactId);

                        if(contact == null) {
                            contact = ContactManager.getInstance().findContact(contactId);
                        }
                    }

                    menu.findItem(R.id.view_profile).setVisible(true);

                    MenuItem call = menu.findItem(R.id.menu_call);

                    if(contact != null && !TextUtils.isEmpty(contact.getFirstName()) && !TextUtils.isEmpty(contact.getLastName())) {
                        call.setTitle(getString(R.string.menu_call) + " " + contact.getFirstName() + " " + contact.getLastName());
                    } else {
                        call.setTitle(getString(R.string.menu_call));
                    }

                    call.setVisible(true);

                    MenuItem chat = menu.findItem(R.id.menu_chat);

                    if(contact != null && !TextUtils.isEmpty(contact.getFirstName()) && !TextUtils.isEmpty(contact.getLastName())) {
                        chat.setTitle(getString(R.string.chat) + " " + contact.getFirstName() + " " + contact.getLastName());
                    } else {
                        chat.setTitle(getString(R.string.chat));
                    }


                    chat.setVisible(true);

                }

                // For an active type 1 room, participants and leave are offered and delete is
                // hidden.
                if (RoomManager.getInstance().isRoomActive(contactAddress) && (roomType == 1)) {
                    menu.findItem(R.id.action_view_participants).setVisible(true);

                    MenuItem leaveRoomItem = menu.findItem(R.id.action_leave_room);

                    leaveRoomItem.setVisible(true);

                    delChat.setVisible(false);
                }
            }

            if(chatType.equalsIgnoreCase("SMS")) {
                MenuItem smsProfileItem = menu.findItem(R.id.menu_sms_action_profile);
                smsProfileItem.setVisible(true);
            }

            // A custom action view is used because a MenuItem offers no long-click. Giving the
            // view the item's id lets a plain tap reach onClick's action_call case. A long press
            // calls with type 4097, and in room chats only when MyRoom is disabled.
            if(item.isVisible() && item.getIcon() != null) {
                ImageView view = new ImageView(getActivity());

                view.setId(item.getItemId());
                view.setImageDrawable(item.getIcon());

                view.setContentDescription(getString(R.string.call));

                if (!TextUtils.isEmpty(chatType) && chatType.equalsIgnoreCase("groupchat")) {
                    view.setContentDescription(getString(R.string.call_room));
                }

                item.setActionView(view);

                item.getActionView().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if(!chatType.equalsIgnoreCase("groupchat")) {
                            CallManager.getInstance().call(getActivity(), xsiCallTarget, 4097);
                        } else if (!Utility.isMyRoomEnabled()) {
                            CallManager.getInstance().callRoom(getActivity(), xsiCallTarget, 4097);
                        }

                        return true;
                    }
                });

                item.getActionView().setOnClickListener(this);
            }
        }
    }

    /**
     * The passed listener is ignored; one lazily created listener closes the chat and, on tablets,
     * tells the recent chats list first. Icon -1 is passed when the navigation icon should be
     * hidden.
     */
    @Override
    protected void setToolbarNavigation(boolean visible, int icon, View.OnClickListener clickListener) {
        if (this.clickListener == null) {
            this.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        RecentChatsFragment rFragment = (RecentChatsFragment) getActivity().getSupportFragmentManager().findFragmentByTag(RecentChatsFragment.TAG);

                        if (rFragment != null) {
                            rFragment.onChatClosed(true);
                        }
                    }

                    ((HomeScreenActivity) getActivity()).closeChat(false);
                }
            };
        }

        if (Utility.shouldHideNavigationIcon()) {
            ((HomeScreenActivity) getActivity()).setNavigation(visible, this.clickListener, -1);
        } else {
            ((HomeScreenActivity) getActivity()).setNavigation(visible, this.clickListener, R.drawable.action_top_nav_arrow);
        }
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        // Always declines, so toolbar items are handled through onOptionsItemSelected instead.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String contactId;
        Contact contact = null;
        Bundle bundle;
        String roomAddress;

        switch (item.getItemId()) {
            case R.id.get_new_msg:
                UmsClient.getInstance().fetchNewMessages();
                return true;
            case R.id.action_profile:
            case R.id.view_profile:
                openProfileAsync(message.isSender() ? message.getTo() : message.getFrom());

                return true;
            case R.id.action_user:
                if (getResources().getBoolean(R.bool.isTablet)) {
                    bundle = new Bundle();
                    // Tablets show participants in the detail pane under fragmentId 2001; phones
                    // open the activity's participants screen.
                    bundle.putInt("fragmentId", 2001);
                    bundle.putSerializable("participantList", participants);
                    ((HomeScreenActivity) getActivity()).showDetailFragment(bundle);
                } else {
                    ((HomeScreenActivity) getActivity()).showParticipants(participants, null);
                }

                return true;
            case R.id.action_video_call:
                // Video calls use call type 2, matching the video item in onMenuItemClick.
                CallManager.getInstance().call(getActivity(), xsiCallTarget, 2);

                return true;
            case R.id.action_mark:
                // With a dialing choice, the dialing menu is anchored on rootView with dialRoom
                // true; onCreateContextMenu picks that up through the rootView check. Otherwise a
                // voice room call starts.
                if (CallManager.getInstance().hasDialingChoice(xsiCallTarget)) {
                    bundle = new Bundle();
                    bundle.putBoolean("dialRoom", true);

                    Utility.showDialingMenu(this, rootView, bundle);
                } else {
                    CallManager.getInstance().callRoom(getActivity(), xsiCallTarget, 1);
                }

                return true;
            case R.id.action_view_participants:
                Logger.d(TAG, "Onclick of View Room Participants");

                showParticipants();

                return true;

            case R.id.shared_content:
                // Page 1 of the parent container is the shared content page this item switches to.
                if (getParentFragment() != null && getParentFragment() instanceof ChatContainerFragment) {
                    ((ChatContainerFragment) getParentFragment()).showPage(1);
                }

                return true;

            case R.id.action_new_broadcast:
                // Type 2 rooms open their URL. Otherwise an active room is left, a known inactive
                // room is joined with a progress indicator, and an unknown room id gives a toast.
                roomAddress = message.isSender() ? message.getTo() : message.getFrom();
                if (RoomInfoManager.getInstance().getRoomType(roomAddress) == 2) {
                    String webexURL = RoomInfoManager.getInstance().getWebexUrl(null, roomAddress);

                    if (!TextUtils.isEmpty(webexURL)) {
                        Utility.openUrl(webexURL);
                    } else {
                        Logger.d(TAG, "Webex url is empty");

                        Utility.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
                    }

                    return true;
                }

                String roomId = RoomInfoManager.getInstance().getRoomId(null, roomAddress);

                if (RoomManager.getInstance().isRoomActive(roomId)) {
                    Logger.d(TAG, "Onclick of Leave Room from option menu");

                    Utility.showProgress(getActivity(), "");

                    RoomManager.getInstance().leaveRoom(roomId, false);
                } else if (roomId != null) {
                    Logger.d(TAG, "Onclick of Join Room from option menu");

                    Observable roomjoinResponse = RoomManager.getInstance().joinRoom(getActivity(), roomAddress, roomId, null);

                    Utility.showProgress(getActivity(), "");

                    roomjoinResponse.subscribe(result -> onRoomJoinSuccess(result), error -> onRoomJoinError(error));
                } else {
                    Logger.d(TAG, "RoomId is null failed to Join Room");

                    Utility.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
                }

                return true;

            case R.id.action_leave_room:
                Logger.d(TAG, "Onclick of Leave Room");

                // Leaves the room resolved from message direction, showing progress.
                roomAddress = message.isSender() ? message.getTo() : message.getFrom();

                roomId = RoomInfoManager.getInstance().getRoomId(null, roomAddress);

                Utility.showProgress(getActivity(), "");

                RoomManager.getInstance().leaveRoom(roomId, false);

                return true;

            case R.id.action_email_my_room_invitation:
                Logger.d(TAG, "Onclick of email my room invitation");
                String roomLink = RoomManager.getInstance().getRoomInvitationLink();
                if(!TextUtils.isEmpty(roomLink)) {
                    // The subject is the invitation string formatted with the app's full name; the
                    // body is the invitation link.
                    String subject = String.format(getString(R.string.myroom_invitation_subject), getString(R.string.app_full_name));
                    Utility.sendEmail(getContext(), subject, roomLink, null, null);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }

                return true;
             case R.id.action_copy_my_room_invitation:
                 Logger.d(TAG, "Onclick of copy my room invitation");
                roomLink = RoomManager.getInstance().getRoomInvitationLink();

                if(!TextUtils.isEmpty(roomLink)) {
                    Utility.copyToClipboard(getContext(), roomLink);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }

                return true;

            case R.id.action_copy_guest_join_link:
                Logger.d(TAG, "Onclick of copy guest join link");
                roomLink = RoomManager.getInstance().getGuestJoinLink();

                if(!TextUtils.isEmpty(roomLink)) {
                    Utility.copyToClipboard(getContext(), roomLink);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }

                return true;
            case R.id.menu_chat:
                Logger.d(TAG, "Onclick of Chat");

                // Starts a one-to-one chat with the resolved contact, addressed by JID when
                // present and by display name otherwise; an unresolved contact does nothing.
                contactId = message.getContactId();

                if (chatType.equalsIgnoreCase("groupchat")) {
                    contactId = message.isSender() ? message.getTo() : message.getFrom();
                }

                if(contactId != null) {
                    contact = ContactManager.getInstance().getContact(contactId);

                    if(contact == null) {
                        contact = ContactManager.getInstance().findContact(contactId);
                    }
                }

                if(contact != null) {
                    if(TextUtils.isEmpty(contact.getJid())) {
                        String name = Utility.getDisplayName(contact);

                        startChatWith(name);
                    } else {
                        startChatWith(contact.getJid());
                    }
                }

                return true;

            case R.id.menu_call:
                Logger.d(TAG, "Onclick of Call");

                contactId = message.getContactId();

                if (chatType.equalsIgnoreCase("groupchat")) {
                    contactId = message.isSender() ? message.getTo() : message.getFrom();
                }

                if(contactId != null) {
                    contact = ContactManager.getInstance().getContact(contactId);

                    if(contact == null) {
                        contact = ContactManager.getInstance().findContact(contactId);
                    }
                }

                // An unresolved contact does nothing. With video enabled, the dialing menu opens
                // with dialRoom false so the choice becomes a direct call; otherwise a voice call
                // starts.
                if(contact != null) {
                    if(CallManager.getInstance().isVideoCallEnabled()) {
                        bundle = new Bundle();
                        bundle.putBoolean("dialRoom", false);

                        Utility.showDialingMenu(this, rootView, bundle);
                    } else {
                        CallManager.getInstance().callContact(getActivity(), contact, 1);
                    }
                }

                return true;
            case R.id.delete_chat:
                if (message != null) {
                    // The deleted count goes to analytics. The recent chats row is removed only if
                    // the store reports the chat removed; the chat is then closed in every case.
                    int deletedCount = messageStore.deleteChat(message.getWindowId());

                    Analytics.getInstance().getChatEvents().trackChatDeleted(message.getType(), deletedCount);

                    if(MessageManager.getInstance().isChatRemoved(message.getWindowId())) {
                        RecentChatsFragment rFragment = (RecentChatsFragment) getActivity().getSupportFragmentManager().findFragmentByTag(RecentChatsFragment.TAG);

                        if (rFragment != null) {
                            rFragment.removeChat(message.getWindowId());
                        }
                    }
                }

                ((HomeScreenActivity) getActivity()).closeChat(false);

                return true;

            case R.id.menu_sms_action_profile:
                Logger.d(TAG, "Onclick of menu SMS profile");

                contactId = message.getContactId();

                // SMS profiles are opened by the stored contact id, not by the message direction.
                openProfileAsync(contactId);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Same recovery as onJoinRoomError, for joins started from the options menu.
     */
    private void onRoomJoinError(Object error) throws Exception {
        Utility.showToast(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG);

        Utility.hideProgress();

        if(!RoomManager.getInstance().isRoomActive(contactAddress)) {
            composeView.setVisibility(View.GONE);

            setJoinRoomVisibility(View.VISIBLE);

            joinRoomButton.setText(R.string.join_room);
        }
    }

    /**
     * Only hides the progress indicator.
     */
    private static void onRoomJoinSuccess(Object success) throws Exception {
        Utility.hideProgress();
    }

    /**
     * Remembers a non-null bean, then updates the subtitle through runWhenReady. The display uses
     * the argument, not the field: setPresence(null) shows offline even when an earlier presence
     * is stored.
     */
    public void setPresence(final PresenceBean presenceBean) {
        if (presenceBean != null) {
            this.presence = presenceBean;
        }

        runWhenReady(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null || subtitleView == null) {
                    return;
                }

                if (Utility.isPresenceSupported() && PresenceManager.getInstance().isPresenceEnabled(getActivity())) {
                    if (presenceBean != null && !TextUtils.isEmpty(presenceBean.getShowValue())) {
                        // On phones the subtitle is hidden while the detail pane is shown, and
                        // presence is drawn into it otherwise.
                        subtitleView.setVisibility(isDetailPaneShown() ? View.GONE : View.VISIBLE);
                        PresenceHelper.getInstance().showPresence(subtitleView, presenceBean, true);
                    } else {
                        showPresenceState(PresenceBean.PresenceState.PRESENCE_OFFLINE);
                    }
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Builds a presence bean from a bare state and stores it, so later header updates take the
     * setPresence path.
     */
    private void showPresenceState(final PresenceBean.PresenceState state) {
        if(PresenceManager.getInstance().isPresenceEnabled(getActivity())) {
            subtitleView.setVisibility(isDetailPaneShown() ? View.GONE : View.VISIBLE);
            presence = new PresenceBean(PresenceHelper.fromState(state));
            PresenceHelper.getInstance().showPresence(subtitleView, presence, false);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }

    private void onResendClick(View view) {
        // The failed message is taken from the view's tag; retrying resends its body with its
        // original message id instead of a new one.
        final MessageBean message = (MessageBean) view.getTag();

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(message != null) {
                    sendMessage(message.getBody(), message.getMsgId());
                }
            }
        };

        Utility.showDialog(getActivity(), getActivity().getString(R.string.error),
                getActivity().getString(R.string.unable_to_deliver_message),
                getActivity().getString(R.string.try_again), getActivity().getString(R.string.cancel), positiveListener);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // dialRoom comes from the Bundle that onCreateContextMenu attached to each item. True
        // routes voice or video to callRoom, false to a direct call; voice maps to type 1 and
        // video to 2.
        boolean callRoom = false;

        Intent intent = item.getIntent();

        if(intent != null) {
            Bundle bundle = intent.getBundleExtra("menuItemView");

            if (bundle != null) {
                callRoom = bundle.getBoolean("dialRoom");
            }
        }

        if(callRoom) {
            switch (item.getItemId()) {
                case R.id.voice_call:
                case R.id.video_call: {
                    Logger.d(TAG, "Establishing voice call");


                    int callType = (item.getItemId() == R.id.voice_call ? 1 : 2);

                    CallManager.getInstance().callRoom(getActivity(), xsiCallTarget, callType);

                    break;
                }

            }

        } else {

            switch (item.getItemId()) {
                case R.id.voice_call:
                case R.id.video_call: {
                    Logger.d(TAG, "Launching voice or video call");

                    int callType = (item.getItemId() == R.id.voice_call ? 1 : 2);

                    CallManager.getInstance().call(getActivity(), xsiCallTarget, callType);

                    break;
                }
            }
        }

        // Camera and gallery items come from the media menu and start the crop helper with this
        // fragment.
        switch (item.getItemId()) {
            case R.id.camera:
                CropHelper.captureFromCamera(this);
                break;
            case R.id.gallery:
                CropHelper.pickFromGallery(this);
                break;
        }

        // Returns the base class's onOptionsItemSelected, not this class's override, so the
        // toolbar cases are not re-run here.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Only acts on room chats. Type 1 with chat enabled shows compose when the room is active and
     * the join bar otherwise. Type 2 shows the webex join layout. Anything else, including type 1
     * with chat disabled, shows the read-only banner. The menu is then refreshed to match.
     */
    private void updateJoinRoomUi() {
        if (chatType != null && chatType.equalsIgnoreCase("groupchat")) {
            Utility.hideProgress();

            String roomAddress = "groupchat".equalsIgnoreCase(message.getType()) ? message.isSender() ? message.getTo() : message.getFrom() :  message.getContactId();

            int roomType = RoomInfoManager.getInstance().getRoomType(roomAddress);

            if (roomType == 1 && FeatureConfig.getInstance().isChatEnabled()) {
                webexJoinRoomLayout.setVisibility(View.GONE);

                if (RoomManager.getInstance().isRoomActive(contactAddress)) {
                    setJoinRoomVisibility(View.GONE);

                    composeView.setVisibility(View.VISIBLE);

                    joinRoomButton.setText(R.string.join_room);

                    // An active room is rejoined each time the bar is refreshed.
                    resubscribeIfActive();

                    readOnlyView.setVisibility(View.GONE);
                } else {
                    composeView.setVisibility(View.GONE);

                    setJoinRoomVisibility(View.VISIBLE);

                    joinRoomButton.setVisibility(View.VISIBLE);

                    joinRoomButton.setText(R.string.join_room);

                    readOnlyView.setVisibility(View.GONE);
                }
            } else if (roomType == 2) {
                composeView.setVisibility(View.GONE);

                setJoinRoomVisibility(View.VISIBLE);

                joinRoomButton.setVisibility(View.GONE);

                webexJoinRoomLayout.setVisibility(View.VISIBLE);

                webexJoinRoomButton.setVisibility(View.VISIBLE);

                webexMeetingView.setVisibility(View.VISIBLE);

                readOnlyView.setVisibility(View.GONE);
            } else {
                webexJoinRoomLayout.setVisibility(View.GONE);

                composeView.setVisibility(View.GONE);

                setJoinRoomVisibility(View.GONE);

                readOnlyView.setVisibility(View.VISIBLE);

                readOnlyMessage.setText(getString(R.string.read_only));

                readOnlyMessage.setTextColor(DynamicBranding.resolveColor(readOnlyMessage.getContext(),R.color.DimmedText));

                helpIcon.setVisibility(View.VISIBLE);
            }

            // A room type of -1 also keeps the read-only view visible.
            if(roomType == -1) {
                readOnlyView.setVisibility(View.VISIBLE);
            }

            refreshOptionsMenu();
        }
    }

    private void refreshOptionsMenu() {
        if (getActivity() != null) {
            // Phones in the messaging target use the activity menu, which is invalidated;
            // otherwise the toolbar menu from setupViews is re-prepared directly.
            if (((HomeScreenActivity) getActivity()).getTargetType() == DeploymentModel.TargetType.MESSAGING && !getResources().getBoolean(R.bool.isTablet)) {
                getActivity().invalidateOptionsMenu();
            } else {
                if (toolbar != null) {
                    this.onPrepareOptionsMenu(toolbar.getMenu());
                }
            }
        }
    }

    public void refreshAdapter() {
        // Redraws rows without changing data, such as after contact or presence changes.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the outgoing bean and hands it to UmsClient. A null messageId gets a fresh random
     * UUID, while resends reuse the failed id. Group members become JIDs, skipped when an equal
     * JID is already in the list. Clearing the field also disables the send button through the
     * watcher.
     */
    private void sendMessage(String body, String messageId) {
        MessageBean message = new MessageBean();

        message.setTo(contactAddress);

        message.setType(chatType);

        message.setLang(Utility.getLanguage());

        message.setBody(body);

        if(messageId != null) {
            message.setMsgId(messageId);
        } else {
            message.setMsgId(UUID.randomUUID().toString());
        }

        message.setWindowId(windowId);

        if (members != null) {
            ArrayList<JID> memberJIDs = new ArrayList<>();

            for (Member member : members) {
                String value = member.getAddress();

                JID roomMember = new JID(value);

                if (!memberJIDs.contains(roomMember)) {
                    memberJIDs.add(roomMember);
                }
            }

            message.setMembers(memberJIDs);
        }

        message.setDomain(domain);

        String contactId = UmsClient.getInstance().getUserId();

        message.setFrom(contactId);

        // The contact id is the counterpart address, the same value used as the To address.
        message.setContactId(contactAddress);

        message.setCreatedTs(System.currentTimeMillis());

        SendMessageRequest request = new SendMessageRequest();

        request.setMessage(message);

        trackSend(message);

        UmsClient.getInstance().send(request);

        messageEditText.setText("");
    }

    private void trackSend(MessageBean message) {
        String chatType = message.getType();

        // Messages without a member list report Integer.MIN_VALUE as the room size.
        int roomSize = message.getMembers() != null ? message.getMembers().size() : Integer.MIN_VALUE;

        Analytics.getInstance().trackMessageSent(chatType, roomSize);
    }

    @Override
    public void onDestroyView() {
        if(handler != null) {
            // Removes the delayed view setup and observer reloads so they cannot run against a
            // destroyed view.
            handler.removeCallbacksAndMessages(null);
        }

        hideKeyboard();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // With the adapter gone, late onMessagesChanged or scroll calls do nothing. An unfinished
        // join is disposed and its progress indicator hidden before the activity is told the chat
        // is gone.
        adapter = null;

        if (joinRoomSubscription != null && !joinRoomSubscription.isDisposed()) {
            joinRoomSubscription.dispose();

            Utility.hideProgress();
        }

        ((HomeScreenActivity) getActivity()).onChatDestroyed();

        super.onDestroy();
    }

    private void hideKeyboard() {
        // Failures, such as the compose field not yet existing, are logged instead of thrown.
        try {
            InputMethodManager imm = (InputMethodManager) getHostContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(messageEditText.getApplicationWindowToken(), 0);
        } catch (Exception e) {
            Logger.logException(TAG, e.getMessage(), e);
        }

    }

    private void openProfileAsync(final String contactId) {
        if (getContext() == null) {
            return;
        }

        // Posting to the main looper opens the profile after the current click or menu callback
        // has returned.
        Handler handler = new Handler(getContext().getMainLooper());

        handler.post(() -> openProfile(contactId));
    }

    private void openProfile(String contactId) {
        if (!TextUtils.isEmpty(contactId) && getActivity() != null) {
            Bundle bundle = new Bundle();

            bundle.putString("contactId", contactId);

            // The message type lets the profile screen tell SMS and room contacts apart.
            bundle.putString("msgType", message.getType());

            ((HomeScreenActivity) getActivity()).showProfile(bundle);
        }
    }

    /**
     * In room chats the participant nickname is preferred over the sender; other types use the
     * sender. A guest nickname adds a guest display name built from the message's guest names. The
     * msgType sent is the chat's own type, not the tapped message's type.
     */
    private void openParticipantProfile(MessageBean message) {
        String chatType = message.getType();

        String contactId = null;

        if (chatType.equalsIgnoreCase("groupchat") || chatType.equalsIgnoreCase("groupchatad")) {
            if(TextUtils.isEmpty(message.getParticipant())) {
                contactId = message.getFrom();
            } else {
                contactId = message.getParticipant();
            }
        } else {
            contactId = message.getFrom();
        }

        if (!TextUtils.isEmpty(contactId)) {
            Bundle data = new Bundle();

            data.putString("msgType", this.message.getType());

            data.putString("contactId", contactId);

            if (chatType.equalsIgnoreCase("groupchat") || chatType.equalsIgnoreCase("groupchatad")) {
                MUCParticipant participant = new MUCParticipant();

                participant.setNickname(message.getParticipant());

                if(participant.isGuest()) {
                    data.putString("guestDisplayName", Utility.buildGuestName(message.getGuestFirst(), message.getGuestLast()));
                }
            }

            ((HomeScreenActivity) getBaseActivity()).showProfile(data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Height changes on rotation, so the keyboard threshold is recomputed.
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    private void startReply() {
        // Creates an empty one-to-one chat with the broadcast sender, saving it first so openChat
        // finds it in the store.
        MessageBean message = new MessageBean();

        message.setBody("");

        String contactId = UmsClient.getInstance().getUserId();

        message.setFrom(contactId);

        message.setTo(this.message.getFrom());

        message.setType("chat");

        message.setLang(Utility.getLanguage());

        message.setCreatedTs(System.currentTimeMillis());

        message.setIsSender(true);

        MessageManager.getInstance().saveMessage(message);

        ((HomeScreenActivity) getActivity()).openChat(message);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        int finalRequestCode = requestCode;

        // Strip the fragment index that nested fragments add to the request code
        if (requestCode > 65536) {
            // For example, 66770 becomes 66770 % 65536 = 1234; a code equal to 65536 is not above
            // the bound and is left unchanged.
            finalRequestCode = requestCode % 65536;
        }

        switch (finalRequestCode) {
            case 1234:
                if (resultCode == Activity.RESULT_OK) {
                    // Only the first, best-ranked recognition result is put into the compose
                    // field.
                    ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    if (thingsYouSaid != null && thingsYouSaid.size() > 0) {

                        messageEditText.setText(thingsYouSaid.get(0));
                    }
                }
                break;
        }
    }

    private void openParticipantsList() {
        Logger.d(TAG, "Launching Participants Fragment");

        // Room participants come from a dialog keyed by contactAddress as roomId; dismissing it
        // hides any progress indicator.
        ParticipantsDialogFragment participantsDialog = new ParticipantsDialogFragment();

        Bundle participantsBundle = new Bundle();

        participantsBundle.putString("roomId", contactAddress);

        participantsDialog.setArguments(participantsBundle);

        participantsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Utility.hideProgress();
            }
        });

        BaseActivity activity = getBaseActivity();

        if (activity != null) {
            activity.getDialogManager().showDialog(participantsDialog, getChildFragmentManager(), ParticipantsDialogFragment.TAG);
        }
    }

    /**
     * Reacts to store and room notifications by URI. Participant list updates are ignored
     * outright. Other URIs can play the receive sound, refresh the parent for a matching contact,
     * refresh the menu or reset the join label. Every non-ignored change then schedules a reload
     * 500 ms later.
     */
    private class ChatUriObserver extends ContentObserver {

        public ChatUriObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            if (getActivity() == null) {
                return;
            }

            if (uri != null) {
                // The early return also skips clearing the sound flag and the delayed reload.
                if(uri.toString().equalsIgnoreCase(getString(R.string.mucparticipantlistupdate))) {
                    return;
                }

                // The receive sound plays only while a sound is pending, the fragment is not
                // hidden, and the URI starts with the message update prefix.
                if (Utility.receiveSoundPending && !isHidden()) {
                    if(uri.toString().startsWith(getString(R.string.messageupdate))){
                        Utility.playSound(R.raw.receive_sound);
                    }
                }

                // The first check compares the first path segment with the contacts update string
                // and reacts only to the counterpart's contactId. The second matches any URI
                // string that starts with it and refreshes unconditionally.
                List<String> pathSegments = uri.getPathSegments();

                if (pathSegments != null && pathSegments.size() > 0 && pathSegments.get(0).equalsIgnoreCase(getString(R.string.contactsupdate))) {
                    String contactId = uri.getQueryParameter("contactId");

                    if (message != null && contactId != null) {
                        String messageContactId = Utility.isOwnMessage(message) ? message.getTo() : message.getFrom();

                        if(contactId.equalsIgnoreCase(messageContactId)) {
                            if (getParentFragment() != null) {
                                if (getParentFragment() instanceof ChatContainerFragment) {
                                    ((ChatContainerFragment) getParentFragment()).refreshChat(message);
                                }
                            }
                        }
                    }
                } else if (uri.toString().startsWith(getString(R.string.contactsupdate))) {
                    if (message != null) {
                        if(getParentFragment() != null) {
                            ((ChatContainerFragment) getParentFragment()).refreshChat(message);
                        }
                    }
                } else if (uri.toString().equals(getString(R.string.vcardupdate))) {
                    refreshOptionsMenu();
                } else if (uri.toString().equals(getString(R.string.canceljoinroomupdate))) {
                    // A cancelled join resets the button label.
                    joinRoomButton.setText(R.string.join_room);
                }
            }

            // Cleared after each handled change, so a pending sound plays at most once.
            Utility.receiveSoundPending = false;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The return value is not observed here; messagesObserver stays attached to
                    // the LiveData observed in the delayed setup.
                    chatViewModel.getMessages(windowId);

                    if (uri != null && uri.toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {
                        updateJoinRoomUi();
                    }
                }
            }, 500);
        }
    }

    private void startChatWith(String address) {
        // Same construction as startReply but for any address, used by the chat menu item.
        MessageBean message = new MessageBean();

        message.setBody("");

        String from = UmsClient.getInstance().getUserId();

        message.setFrom(from);

        message.setTo(address);

        message.setType("chat");

        message.setLang(Utility.getLanguage());

        message.setCreatedTs(System.currentTimeMillis());

        message.setIsSender(true);

        MessageManager.getInstance().saveMessage(message);

        ((HomeScreenActivity) getActivity()).openChat(message);
    }


    public void joinRoomIfVisible() {
        // callOnClick runs onClick's joinRoomButton case directly, without a touch event.
        if (joinRoomParent.getVisibility() == View.VISIBLE) {
            joinRoomButton.callOnClick();
        }
    }

    private void setJoinRoomVisibility(int visibility) {
        joinRoomParent.setVisibility(visibility);
    }

    private void showParticipants() {
        // Broadcast-style groups list the participants built by updateMemberSubtitle; any other
        // type opens the room participants dialog.
        if (chatType.equalsIgnoreCase("groupalias") || chatType.equalsIgnoreCase("groupbroadcast") || chatType.equalsIgnoreCase("groupalert")) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle data = new Bundle();

                data.putInt("fragmentId", 2001);

                data.putSerializable("participantList", participants);

                ((HomeScreenActivity) getActivity()).showDetailFragment(data);
            } else {
                ((HomeScreenActivity) getActivity()).showParticipants(participants, null);
            }
        } else {
            openParticipantsList();
        }
    }

    private void observeKeyboardVisibility() {
        // Observable.create without a scheduler runs emitKeyboardState on the calling thread
        // during subscribe. distinctUntilChanged passes only changes between shown and hidden.
        if(subscription == null) {
            subscription = Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                    emitKeyboardState(emitter);

                }
            }).distinctUntilChanged().subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean keyboardShown) throws Exception {
                    scrollToBottom(keyboardShown);
                }
            });

        }
    }

    /**
     * Adds a layout listener that emits keyboard state on every global layout; the cancellable
     * removes it when the subscription is disposed. For example, with screenHeight 2000 a visible
     * height of 1500 hides 500 px, over 300, so true is emitted; a height of 1800 hides only 200,
     * so false.
     */
    private void emitKeyboardState(final ObservableEmitter<Boolean> emitter) throws Exception {
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                rootView.getWindowVisibleDisplayFrame(visibleFrame);

                // The keyboard counts as shown once it hides more than 15% of the screen
                if((screenHeight - visibleFrame.height()) > (screenHeight * 0.15)) {
                    emitter.onNext(true);
                } else {
                    emitter.onNext(false);
                }
            }
        };

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(listener);

        emitter.setCancellable(new Cancellable() {
            @Override
            public void cancel() throws Exception {
                removeLayoutListener(listener);
            }
        });
    }

    private void removeLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener) throws Exception {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    private void scrollToBottom(Boolean keyboardShown) throws Exception {
        // Only a keyboard appearing scrolls, targeting the adapter's item count so the newest row
        // lands above the keyboard.
        if (keyboardShown) {
            if (adapter != null && adapter.getItemCount() >  0) {
                layoutManager.smoothScrollToPosition(recyclerView, null, adapter.getItemCount());
            }
        }
    }

    public boolean isDetailPaneShown() {
        // On tablets, or without a live activity, this returns false; on phones it reports whether
        // the detail pane fragment is added.
        if (!getResources().getBoolean(R.bool.isTablet) && getActivity() != null && !getActivity().isFinishing()) {
            Fragment detailPane = getActivity().getSupportFragmentManager().findFragmentByTag(DetailPaneFragment.TAG);

            return (detailPane != null && detailPane.isAdded());
        }

        return false;
    }

    /**
     * Left empty: the toolbar menu is filled in setupViews and onPrepareOptionsMenu instead.
     */
    @Override
    protected void setupToolbarMenu(Toolbar toolbar, ToolbarMenuProvider provider, Toolbar.OnMenuItemClickListener listener) {

    }
}
