/*
 * Keeps the active team or admin session in shared preferences (token, user id, role, rights,
 * login, name, mail, biometric flag) plus a JSON array of cached non-active accounts. Server "me"
 * objects enter through store, add and update, which all write the active fields via put. on
 * decides whether the token may be used and mirrors that into Api.token, so it is re-run after
 * every change of the active account. add, switchTo and dropActive swap records between the active
 * fields and the cached list, calling forgetSession first so web, assistant and notifier state
 * never carries over.
 */
package de.ralnetix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Locally stored team/admin accounts, their tokens and cached rights. */
final class Team {
    /**
     * ACCOUNTS holds the cached accounts as a JSON array string; the other keys describe only the
     * active account.
     */
    private static final String TOKEN = "teamToken", NAME = "teamName", BIO = "teamBio",
        USER = "teamUser", ROLE = "teamRole", LOGIN = "teamLogin", MAIL = "teamMail",
        RIGHTS = "teamRights", WEB = "teamWeb", ACCOUNTS = "teamAccounts";
    // One phone keeps a working session for maximal five team/admin accounts.
    static final int MAX_ACCOUNTS = 5;
    /**
     * Each pair is a right key, as stored in RIGHTS and tested by can, followed by its label.
     */
    static final String[][] RIGHT_LIST={{"news","Neuigkeiten & Specials"},{"fragen","FAQ & Fragen beantworten"},{"ideen","Ideen-Tafel aufr\u00e4umen"},
        {"galerie","Galerie"},{"website","Preise & Texte der Website"},{"antraege","Antr\u00e4ge pr\u00fcfen"},
        {"kasse_sehen","Kasse ansehen"},{"kasse","Kasse buchen"},{"einkauf","Einkaufsliste"}};
    /**
     * The same keys as RIGHT_LIST except the two kasse rights.
     */
    static final String[] RIGHTS_NEW={"news","fragen","ideen","galerie","website","antraege","einkauf"};
    /**
     * Static, so it resets to false when the process restarts and a biometric account must be
     * unlocked again before on returns true.
     */
    private static boolean unlocked; // biometric login succeeded in this process

    private Team(){}

    /**
     * A token without a positive user id does not count; dropShared removes exactly that case.
     */
    static boolean has(Context context){
        SharedPreferences prefs=Prefs.sp(context);
        return prefs.getString(TOKEN, null)!=null && prefs.getInt(USER, 0)>0;
    }
    static boolean bio(Context context){ return Prefs.sp(context).getBoolean(BIO, false); }
    static String name(Context context){ return Prefs.sp(context).getString(NAME, ""); }
    static int userId(Context context){ return Prefs.sp(context).getInt(USER, 0); }
    static String token(Context context){
        return has(context) ? Prefs.sp(context).getString(TOKEN, null) : null;
    }
    static String role(Context context){ return Prefs.sp(context).getString(ROLE,"editor"); }
    static boolean admin(Context context){ return "admin".equals(role(context)); }
    /**
     * Admins pass every check. Otherwise the list is wrapped in commas so only whole keys match:
     * with "news,galerie", the key "news" matches ",news,galerie," but "new" does not.
     */
    static boolean can(Context context, String right){
        if(admin(context)) return true;
        String all=","+Prefs.sp(context).getString(RIGHTS,"")+",";
        return all.contains(","+right+",");
    }
    /**
     * Joins the account's rights array into a comma-separated string, skipping
     * empty entries and entries that contain a comma.
     */
    static String rights(JSONObject me){
        JSONArray raw=me==null?null:me.optJSONArray("rights");
        StringBuilder out=new StringBuilder();
        // A null me or a missing array yields "". Entries with commas are dropped because can
        // splits on commas; ["news"," ","a,b","ideen "] gives "news,ideen".
        for(int i=0;raw!=null&&i<raw.length();i++){
            String right=raw.optString(i).trim();
            if(!right.isEmpty()&&!right.contains(",")){
                if(out.length()>0) out.append(',');
                out.append(right);
            }
        }
        return out.toString();
    }
    static String username(Context context){ return Prefs.sp(context).getString(LOGIN,""); }
    static String email(Context context){ return Prefs.sp(context).getString(MAIL,""); }
    static String roleLabel(String role){ return "admin".equals(role)?"Admin":"Team"; }

    /** True while the team API token is allowed to be used in this process. */
    static boolean on(Context context){
        SharedPreferences prefs=Prefs.sp(context);
        String token=prefs.getString(TOKEN,null);
        // A biometric account needs setUnlocked(true) in this process; any other account with a
        // token and a positive id is active at once.
        boolean active=token!=null && has(context) && (!bio(context)||unlocked);
        // Api.token is overwritten on every call, so it follows the stored state even when that
        // state was just cleared.
        Api.token=active?token:null;
        return active;
    }

    static void store(Context context,String token,JSONObject me){
        // A freshly stored token always starts with biometric login off; the cached accounts list
        // is left as it is.
        SharedPreferences.Editor editor=Prefs.sp(context).edit().putString(TOKEN,token)
            .putBoolean(BIO,false);
        put(editor, me);
        editor.apply();
    }

    /** Refresh role/rights from a successful server response for the active account. */
    static boolean update(Context context,JSONObject me){
        // A response for any id other than the active one is ignored, so it cannot overwrite
        // another account's data.
        if(me==null||me.optInt("id")!=userId(context))return false;
        String oldName=name(context), oldRole=role(context);
        SharedPreferences.Editor editor=Prefs.sp(context).edit(); put(editor,me); editor.apply();
        // Only name or role changes are reported; a rights-only change returns false, and access
        // can be compared to detect it.
        return !oldName.equals(name(context))||!oldRole.equals(role(context));
    }
    /** Compact permission fingerprint of role and rights. */
    static String access(Context context){
        return role(context)+"|"+Prefs.sp(context).getString(RIGHTS,"");
    }
    /** Persist the account's display name locally. */
    static void setName(Context context,String name){
        if(name!=null&&!name.trim().isEmpty())Prefs.sp(context).edit().putString(NAME,name.trim()).apply();
    }
    private static void put(SharedPreferences.Editor editor,JSONObject me){
        JSONObject profile=me.optJSONObject("profile");
        // The display name falls back to the login when the profile is missing or its name is
        // blank.
        String login=me.optString("username"), display=profile==null?"":profile.optString("name").trim();
        editor.putInt(USER,me.optInt("id")).putString(ROLE,me.optString("role","editor"))
            .putString(LOGIN,login).putString(RIGHTS,rights(me))
            .putString(MAIL,me.optString("email")).putString(NAME,display.isEmpty()?login:display);
    }

    /** Removes a stored token that has no user id attached to it. */
    static boolean dropShared(Context context){
        SharedPreferences prefs=Prefs.sp(context);
        // Acts only on a token whose user id is missing or not positive; an ordinary session is
        // left alone.
        if(prefs.getString(TOKEN,null)==null||prefs.getInt(USER,0)>0)return false;
        prefs.edit().remove(TOKEN).remove(NAME).remove(BIO).remove(ROLE).remove(LOGIN)
            .remove(MAIL).remove(RIGHTS).apply();
        unlocked=false; Api.token=null; return true;
    }

    static void setUnlocked(boolean value){ unlocked = value; }
    static void lock(Context context){
        // The assistant is reset only if a biometric session was actually unlocked.
        if(unlocked&&bio(context))Assistant.reset();
        unlocked = false;
    }

    /**
     * Records that the team web session was used, so it is forgotten whenever
     * the active account changes.
     */
    static void usedWeb(Context context){
        Prefs.sp(context).edit().putBoolean(WEB,true).apply();
    }

    // --- bounded local account switcher (tokens only) ---
    /** Cached non-active accounts; each has token/id/username/name/role/rights/mail. */
    static List<JSONObject> others(Context context){
        List<JSONObject> result=new ArrayList<>();
        try{
            // Malformed JSON gives an empty list, and entries without a positive id or a token are
            // skipped, so the next saveOthers drops them.
            JSONArray raw=new JSONArray(Prefs.sp(context).getString(ACCOUNTS,"[]"));
            for(int i=0;i<raw.length();i++){
                JSONObject item=raw.optJSONObject(i);
                if(item!=null&&item.optInt("id")>0&&!item.optString("token").isEmpty())result.add(item);
            }
        }catch(JSONException ignored){}
        return result;
    }
    private static void saveOthers(SharedPreferences.Editor editor,List<JSONObject> accounts){
        JSONArray raw=new JSONArray();
        for(JSONObject item:accounts)raw.put(item);
        if(accounts.isEmpty())editor.remove(ACCOUNTS); else editor.putString(ACCOUNTS,raw.toString());
    }
    /** Current identity/token as a cacheable account record. */
    private static JSONObject active(Context context){
        // No record without a session, so a blank account is never pushed into the cached list.
        if(!has(context))return null; SharedPreferences prefs=Prefs.sp(context); JSONObject item=new JSONObject();
        try{item.put("token",prefs.getString(TOKEN,"")).put("id",userId(context))
            .put("username",username(context)).put("name",name(context)).put("role",role(context))
            .put("rights",prefs.getString(RIGHTS,"")).put("mail",email(context));return item;
        }catch(JSONException exception){return null;}
    }
    private static void activate(SharedPreferences.Editor editor,JSONObject account){
        // Cached records keep rights as the joined string and mail under "mail", unlike the server
        // format that put reads.
        editor.putString(TOKEN,account.optString("token")).putInt(USER,account.optInt("id"))
            .putString(LOGIN,account.optString("username")).putString(NAME,account.optString("name"))
            .putString(ROLE,account.optString("role","editor")).putString(RIGHTS,account.optString("rights"))
            .putString(MAIL,account.optString("mail"));
    }
    /**
     * The active account counts as one: with three cached accounts 3+1<5 allows another add; with
     * four it does not.
     */
    static boolean canAdd(Context context){return others(context).size()+1<MAX_ACCOUNTS;}

    /**
     * Keep/activate the newly verified session. Re-adding an existing account only
     * replaces its token; the previously active account moves into the cached list.
     */
    static void add(Context context,String token,JSONObject me){
        int id=me.optInt("id"); List<JSONObject> accounts=others(context); JSONObject current=active(context);
        String old=null;
        // The new id may already be active or cached; its previous token is kept in old for
        // revoking.
        if(current!=null&&current.optInt("id")==id)old=current.optString("token");
        else if(current!=null)accounts.add(0,current);
        // Walking backwards lets remove(i) run without skipping the next element.
        for(int i=accounts.size()-1;i>=0;i--)if(accounts.get(i).optInt("id")==id){
            old=accounts.get(i).optString("token");accounts.remove(i);
        }
        // The old token is revoked on the server only if it differs from the new one; session
        // state is cleared either way.
        if(old!=null&&!old.equals(token))serverLogout(context,old); forgetSession(context);
        SharedPreferences.Editor editor=Prefs.sp(context).edit().putString(TOKEN,token);
        // The biometric flag is left as stored here, and on recomputes Api.token from the new
        // values.
        put(editor,me); saveOthers(editor,accounts); editor.apply(); Api.token=null; on(context);
    }
    static boolean switchTo(Context context,int id){
        List<JSONObject> accounts=others(context); JSONObject target=null;
        for(JSONObject item:accounts)if(item.optInt("id")==id)target=item;
        if(target==null)return false; accounts.remove(target); JSONObject current=active(context);
        // The account being left goes to the front, so dropActive later falls back to it first.
        if(current!=null)accounts.add(0,current); forgetSession(context);
        SharedPreferences.Editor editor=Prefs.sp(context).edit(); activate(editor,target);
        saveOthers(editor,accounts); editor.apply(); Api.token=null; on(context); return true;
    }
    static boolean dropActive(Context context){
        List<JSONObject> accounts=others(context);
        // Without a cached account everything is cleared and false reports that no session is
        // left.
        if(accounts.isEmpty()){clear(context);return false;}
        JSONObject next=accounts.remove(0); forgetSession(context);
        SharedPreferences.Editor editor=Prefs.sp(context).edit(); activate(editor,next);
        saveOthers(editor,accounts); editor.apply(); Api.token=null; on(context); return true;
    }
    private static void serverLogout(Context context,String token){
        // The logout is sent with the given token, not Api.token, and both callbacks ignore the
        // outcome.
        Api.postAs(context,"/api/app_auth.php","{\"action\":\"logout\"}",token,(r,c)->{},e->{});
    }
    /** Clears web and assistant state that cannot be attributed to one account. */
    private static void forgetSession(Context context){
        SharedPreferences prefs=Prefs.sp(context);
        if(prefs.getBoolean(WEB,false)){ TeamWeb.forget(); prefs.edit().remove(WEB).apply(); }
        Assistant.reset();
        TeamNotifier.forget(context);
    }

    /** Revoke and forget the active account, activating a cached account if present. */
    static boolean logout(Context context){
        SharedPreferences prefs=Prefs.sp(context);
        String token=prefs.getString(TOKEN,null);
        // Only a token with a positive user id is revoked; dropActive still runs in every case.
        if(token!=null&&prefs.getInt(USER,0)>0)serverLogout(context,token);
        return dropActive(context);
    }
    /** Revoke/delete every cached account. */
    static void logoutAll(Context context){
        for(JSONObject account:others(context))serverLogout(context,account.optString("token"));
        // The list is removed before logout, so dropActive finds no cached account and ends in
        // clear.
        Prefs.sp(context).edit().remove(ACCOUNTS).apply();
        logout(context);
    }

    /** Remove all team account data. */
    static void clear(Context context){
        SharedPreferences prefs=Prefs.sp(context);
        forgetSession(context);
        prefs.edit().remove(TOKEN).remove(NAME).remove(BIO).remove(USER).remove(ROLE).remove(LOGIN)
            .remove(MAIL).remove(RIGHTS).remove(ACCOUNTS).apply();
        unlocked = false; Api.token = null;
        // The background sync gets the application context so it does not keep a reference to an
        // activity.
        Api.clearTeam(context);
        Context app=context.getApplicationContext();
        Api.bg(()->PollJob.sync(app));
        // The team area is closed at once only when called from MainActivity.
        if(context instanceof MainActivity)TeamArea.closeNow((MainActivity)context);
    }
}
