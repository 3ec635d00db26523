// Stand-in backend (stub.server.StubServer): its state (accounts, activations, tickets and tokens, library, social data), in memory.
package stub.server;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Everything the server learns from requests: accounts (device and registered), activations of
 * devices, auth tickets and access tokens, each account's library messages and granted issues,
 * and the social data (collections, page sets, comments, votes, follows, opinions, drafts).
 * Callers lock on the store while they read or change it.
 */
final class Store {
    /** Devices one account may have activated at once. */
    static final int DEVICE_LIMIT = 5;
    /** Lifetime of auth tickets and access tokens. */
    static final long TOKEN_SECONDS = 3600;

    final Catalog catalog;
    private final SecureRandom random = new SecureRandom();
    private long nextAccount = 20000001;
    private long nextId = 1;

    Store(Catalog catalog) {
        this.catalog = catalog;
        // The comments other readers left on the catalog's articles, each under that reader's account.
        for (Catalog.Article a : catalog.articlesByKey.values()) {
            for (String[] c : a.comments) {
                Account reader = accountsByLogon.get(c[0].toLowerCase(Locale.US));
                Comment comment = newComment(a.key, (reader != null ? reader : newAccount(c[0], randomKey(8), false, null)).number);
                comment.text = c[1];
                comments.put(comment.postId, comment);
            }
        }
    }

    static final class Account {
        long number;
        String logon;
        String password;
        boolean device;
        String service;
        String email, firstName, lastName, nickname, country, profileId;
        boolean promotional, newsDigest = true;
        String passwordChanged;
        byte[] photo;
        boolean profilePrivate;
        boolean hotzoneEnabled = true;
        final Set<String> favorites = new LinkedHashSet<>();
        final Set<Integer> interests = new LinkedHashSet<>();
        final Set<String> follows = new LinkedHashSet<>();
        final Set<String> grantedIssues = new LinkedHashSet<>();
        final List<Message> messages = new ArrayList<>();
        final Map<String, Instant> reads = new LinkedHashMap<>();
        final List<String> searches = new ArrayList<>();
        final Map<String, Order> orders = new LinkedHashMap<>();
        final List<String> linkedSystems = new ArrayList<>();
        String homeFeedToken;
        /** The card on file: set once its 3-D Secure challenge is approved. */
        Card card;
    }

    static final class Activation {
        String number, id, clientNumber, clientName, service;
        long account;
        long created, lastActive;
    }

    static final class Message {
        long id;
        String type;
        String issueId;
        Instant sent;
    }

    /** An auto-delivery order (create-order2). */
    static final class Order {
        long id;
        String cid;
    }

    /** A card as update-credit-card gives it (number and security code as entered). */
    static final class Card {
        String holder, number, securityCode, type;
        int expiryMonth, expiryYear;
    }

    /**
     * A card payment held for its 3-D Secure challenge: a card update (update-credit-card) or an
     * order. The challenge page at its key settles it; the app polls its status (pending, approved,
     * declined) by id.
     */
    static final class Challenge {
        long id;
        String key;
        long account;
        boolean purchase;
        Card card;
        String status = "pending";
    }

    static final class Ticket {
        String activation;
        long expires;
    }

    static final class Collection {
        String id;
        long owner;
        String name;
        boolean isPublic;
        int type = 2;
        final Map<String, Instant> articles = new LinkedHashMap<>();
        final Map<String, Instant> pageSets = new LinkedHashMap<>();
    }

    static final class PageSet {
        String id, issueId;
        long owner;
        List<Integer> pages = new ArrayList<>();
        final Set<String> collections = new LinkedHashSet<>();
        Instant created;
    }

    /** A new comment of the account's on the article, not yet kept. */
    Comment newComment(String articleKey, long account) {
        Comment comment = new Comment();
        comment.postId = String.valueOf(nextId());
        comment.articleKey = articleKey;
        comment.account = account;
        comment.created = Instant.now();
        return comment;
    }

    static final class Comment {
        String postId, articleKey, parent, text;
        long account;
        Instant created;
        boolean deleted;
        final Map<Long, Integer> votes = new HashMap<>();
        final List<JsonObject> artifacts = new ArrayList<>();
        Long opinionId;
    }

    static final class Opinion {
        long id;
        String text, webName;
        final Set<Long> followers = new LinkedHashSet<>();
        final List<String> articles = new ArrayList<>();
    }

    static final class Draft {
        String id;
        long owner;
        JsonObject json;
        boolean published;
    }

    final Map<String, Account> accountsByLogon = new HashMap<>();
    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<String, Activation> activations = new LinkedHashMap<>();
    final Map<String, Ticket> tickets = new HashMap<>();
    final Map<String, Ticket> tokens = new HashMap<>();
    final Map<String, Collection> collections = new LinkedHashMap<>();
    final Map<String, PageSet> pageSets = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    /** article key -> account -> vote (1 like, -1 dislike). */
    final Map<String, Map<Long, Integer>> votes = new HashMap<>();
    final Map<Long, Opinion> opinions = new LinkedHashMap<>();
    final Map<String, Draft> drafts = new LinkedHashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    /** campaign id -> accounts that claimed it. */
    final Map<String, Set<Long>> claims = new HashMap<>();
    /** licence key (handed out in an issue activation) -> issue id. */
    final Map<String, String> licences = new HashMap<>();
    /** 3-D Secure challenges by id. */
    final Map<Long, Challenge> challenges = new LinkedHashMap<>();

    synchronized long nextId() {
        return nextId++;
    }

    String randomKey(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format(Locale.US, "%02x", x));
        }
        return s.toString();
    }

    // ---------------------------------------------------------------- accounts

    Account newAccount(String logon, String password, boolean device, String service) {
        Account a = new Account();
        a.number = nextAccount++;
        a.logon = logon;
        a.password = password;
        a.device = device;
        a.service = service;
        a.profileId = device ? "reader" + a.number : profileIdFor(logon);
        a.nickname = device ? "Reader " + a.number : logon.contains("@") ? logon.substring(0, logon.indexOf('@')) : logon;
        a.passwordChanged = Instant.now().toString();
        accountsByLogon.put(logon.toLowerCase(Locale.US), a);
        accounts.put(a.number, a);
        return a;
    }

    private String profileIdFor(String logon) {
        String base = (logon.contains("@") ? logon.substring(0, logon.indexOf('@')) : logon)
                .toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        if (base.isEmpty()) {
            base = "reader";
        }
        String id = base;
        for (int i = 2; profile(id) != null || catalog.publishers.containsKey(id); i++) {
            id = base + i;
        }
        return id;
    }

    Account account(String logon) {
        return logon == null ? null : accountsByLogon.get(logon.trim().toLowerCase(Locale.US));
    }

    Account profile(String profileId) {
        for (Account a : accounts.values()) {
            if (a.profileId.equalsIgnoreCase(profileId)) {
                return a;
            }
        }
        return null;
    }

    List<Activation> activationsOf(Account account) {
        List<Activation> result = new ArrayList<>();
        for (Activation a : activations.values()) {
            if (a.account == account.number) {
                result.add(a);
            }
        }
        return result;
    }

    /**
     * The activation of this device for the account at that service: the one it already has (same
     * client number and service), or a new one, so that each service signed in on the device has
     * its own. Null when the account is at its device limit.
     */
    Activation activate(Account account, String clientNumber, String clientName, String service) {
        long now = Instant.now().getEpochSecond();
        for (Activation a : activationsOf(account)) {
            if (clientNumber != null && clientNumber.equals(a.clientNumber) && java.util.Objects.equals(service, a.service)) {
                a.lastActive = now;
                return a;
            }
        }
        if (!account.device && activationsOf(account).size() >= DEVICE_LIMIT) {
            return null;
        }
        Activation a = new Activation();
        a.number = randomKey(16);
        a.id = String.valueOf(nextId());
        a.account = account.number;
        a.clientNumber = clientNumber;
        a.clientName = clientName;
        a.service = service;
        a.created = now;
        a.lastActive = now;
        activations.put(a.number, a);
        return a;
    }

    Activation activation(String number) {
        return number == null ? null : activations.get(number.trim());
    }

    void deactivate(Activation activation) {
        activations.remove(activation.number);
        tickets.values().removeIf(t -> t.activation.equals(activation.number));
        tokens.values().removeIf(t -> t.activation.equals(activation.number));
    }

    // ---------------------------------------------------------------- tickets and tokens

    String issueTicket(Activation activation) {
        Ticket t = new Ticket();
        t.activation = activation.number;
        t.expires = Instant.now().getEpochSecond() + TOKEN_SECONDS;
        String key = randomKey(20);
        tickets.put(key, t);
        return key;
    }

    /** An access token for a valid ticket (usable until it expires); null when unknown or expired. */
    String exchange(String ticket) {
        Ticket t = ticket == null ? null : tickets.get(ticket);
        if (t == null || t.expires < Instant.now().getEpochSecond() || activation(t.activation) == null) {
            return null;
        }
        Ticket token = new Ticket();
        token.activation = t.activation;
        token.expires = Instant.now().getEpochSecond() + TOKEN_SECONDS;
        String key = randomKey(24);
        tokens.put(key, token);
        return key;
    }

    /** The activation a token was issued to, while the token and the activation are valid. */
    Activation byToken(String token) {
        Ticket t = token == null ? null : tokens.get(token);
        if (t == null || t.expires < Instant.now().getEpochSecond()) {
            return null;
        }
        return activation(t.activation);
    }

    // ---------------------------------------------------------------- library

    /** Free titles are open to everyone; other issues only once granted (a claimed gift). */
    boolean hasAccess(Account account, Catalog.Issue issue) {
        return issue != null && (issue.title.free || account.grantedIssues.contains(issue.key()));
    }

    /** Queues the issue for the account's library unless a message for it is still pending. */
    void deliver(Account account, Catalog.Issue issue) {
        for (Message m : account.messages) {
            if (m.issueId.equals(issue.id())) {
                return;
            }
        }
        Message m = new Message();
        m.id = nextId();
        m.type = "newspaper";
        m.issueId = issue.id();
        m.sent = Instant.now();
        account.messages.add(m);
    }

    /** A key that opens the issue's files, issued with an activation the account is entitled to. */
    String licence(String issueId) {
        String key = randomKey(16);
        licences.put(key, issueId);
        return key;
    }

    Account accountOf(Activation activation) {
        return activation == null ? null : accounts.get(activation.account);
    }

    // ---------------------------------------------------------------- 3-D Secure

    /** A pending challenge for the account's card update (purchase false) or order. */
    Challenge newChallenge(Account account, Card card, boolean purchase) {
        Challenge c = new Challenge();
        c.id = nextId();
        c.key = randomKey(16);
        c.account = account.number;
        c.purchase = purchase;
        c.card = card;
        challenges.put(c.id, c);
        return c;
    }

    /** The account's challenge of that kind under the id the app polls, or null. */
    Challenge challenge(Account account, String id, boolean purchase) {
        for (Challenge c : challenges.values()) {
            if (String.valueOf(c.id).equals(id) && c.account == account.number && c.purchase == purchase) {
                return c;
            }
        }
        return null;
    }

    Challenge challengeByKey(String key) {
        for (Challenge c : challenges.values()) {
            if (c.key.equals(key)) {
                return c;
            }
        }
        return null;
    }

    /** The challenge page's answer: an approved card update puts the card on file. */
    void settle(Challenge c, boolean approved) {
        c.status = approved ? "approved" : "declined";
        Account account = accounts.get(c.account);
        if (approved && !c.purchase && account != null) {
            account.card = c.card;
        }
    }

    // ---------------------------------------------------------------- social helpers

    /**
     * The account's collections, the read-later one first (created on first use). Every account's
     * read-later collection has the id the app sends, "readlater"; it is kept under a key of the
     * account's own.
     */
    List<Collection> collectionsOf(Account account) {
        String readLater = "readlater-" + account.number;
        if (!collections.containsKey(readLater)) {
            Collection c = new Collection();
            c.id = "readlater";
            c.owner = account.number;
            c.name = "read later";
            c.type = 1;
            collections.put(readLater, c);
        }
        List<Collection> result = new ArrayList<>();
        for (Collection c : collections.values()) {
            if (c.owner == account.number) {
                result.add(c);
            }
        }
        return result;
    }

    /** The account's collection of that id, or null. */
    Collection collectionOf(Account account, String id) {
        for (Collection c : collectionsOf(account)) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    List<Comment> commentsOn(String articleKey) {
        List<Comment> result = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.articleKey.equals(articleKey)) {
                result.add(c);
            }
        }
        return result;
    }

    int[] voteCounts(String articleKey) {
        int likes = 0;
        int dislikes = 0;
        for (int v : votes.getOrDefault(articleKey, Map.of()).values()) {
            if (v > 0) {
                likes++;
            } else if (v < 0) {
                dislikes++;
            }
        }
        return new int[]{likes, dislikes};
    }

    int voteOf(String articleKey, Account account) {
        return account == null ? 0 : votes.getOrDefault(articleKey, Map.of()).getOrDefault(account.number, 0);
    }

    List<Account> followersOf(String profileId) {
        List<Account> result = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.follows.contains(profileId.toLowerCase(Locale.US))) {
                result.add(a);
            }
        }
        return result;
    }

    Opinion opinionByText(String text) {
        for (Opinion o : opinions.values()) {
            if (o.text.equalsIgnoreCase(text)) {
                return o;
            }
        }
        return null;
    }

    static LocalDate today() {
        return LocalDate.now();
    }
}
