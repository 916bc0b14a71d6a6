/*
 * Handles the two commands of a registration form. On confirm it trims the three text fields into
 * fields of the owning GameScreen and checks them in a fixed order, stopping at the first failure
 * with a message string. When every check passes it sends the register request, shows a notice and
 * returns to the home screen. Cancel returns home without reading the fields.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * 注册界面的命令处理
 */
final class RegisterListener implements CommandListener {

    //| 主游戏界面引用
    private final GameScreen owner;
    
    //| 确定命令
    private final Command confirmCommand;
    
    //| 取消命令
    private final Command cancelCommand;
    
    //| 角色名输入框
    private final TextField passwordField;
    
    //| 密码输入框
    private final TextField repeatField;
    
    //| 验证码输入框
    private final TextField codeField;

    /**
     * 构造函数
     */
    RegisterListener(GameScreen owner, Command okCmd, TextField passwordInput, TextField repeatInput, TextField codeInput, Command cancelCmd) {
        this.owner = owner;
        this.confirmCommand = okCmd;
        this.passwordField = passwordInput;
        this.repeatField = repeatInput;
        this.codeField = codeInput;
        this.cancelCommand = cancelCmd;
    }

    /**
     * 处理用户点击菜单命令
     */
    public final void commandAction(Command cmd, Displayable display) {
        // The checks run in this order: code, first entry, second entry, whether the two match,
        // and then characters. Each failure shows its own string and returns without sending.
        if (cmd == this.confirmCommand) {
            //| 获取用户输入并去除首尾空格
            owner.enteredText = this.passwordField.getString().trim();
            owner.repeatedPassword = this.repeatField.getString().trim();
            owner.enteredCode = this.codeField.getString().trim();
            
            //| 验证验证码
            if (!owner.enteredCode.equals(GameState.game.loginScreen.expectedCode)) {
                owner.showMessage(GameUtil.getStringById(695));
                return;
            }
            //| 验证无空字符串
            if (owner.enteredText.length() == 0) {
                owner.showMessage(GameUtil.getStringById(696));
                return;
            }
            //| 第二项不能为空
            if (owner.repeatedPassword.length() == 0) {
                owner.showMessage(GameUtil.getStringById(697));
                return;
            }
            //| 两次输入一致
            if (!owner.enteredText.equals(owner.repeatedPassword)) {
                owner.showMessage(GameUtil.getStringById(700));
                return;
            }
            
            //| 验证字符合法性（只允许字母、数字、下划线）
            char[] chars = owner.enteredText.toCharArray();
            int length = owner.enteredText.length();
            for (int i = 0; i < length; i++) {
                if (((chars[i] < 'a' || chars[i] > 'z') && ((chars[i] < 'A' || chars[i] > 'Z') && chars[i] != '_'))
                        && (chars[i] < '0' || chars[i] > '9')) {
                    owner.showMessage(GameUtil.getStringById(698));
                    return;
                }
            }
            
            // The entered values are not passed to this call; they remain in owner's fields, which
            // are set above before the request goes out.
            Network.send(LoginScreen.REGISTER);
            GameUtil.addYellowMessage(GameUtil.getStringById(699));
            GameState.game.showHomeScreen();
            return;
        }
        
        //| 处理取消操作
        if (cmd == this.cancelCommand) {
            // Cancel returns home without reading or checking any field.
            GameState.game.showHomeScreen();
        }
    }
}
