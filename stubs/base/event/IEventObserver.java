// Stand-in for the maker's event framework, which no registry serves: takes tokens, answers whether it handled them.
package base.event;

public interface IEventObserver {
	boolean treat(IEventToken token);
}
