package prcj.common;

/**
 * Holder class; the only member shown is the nested RsltUnit interface.
 */
public class JUtil {
    /**
     * 处理结果单元。
     *
     * @param <T> 结果类型
     */
    public interface RsltUnit<T> {

        /**
         * Called with the finished result of type T.
         */
        void done(T rslt);
    }
}
