// Stand-in for the maker's event framework, which no registry serves: a token handed to an IEventObserver.
package base.event;

public interface IEventToken {
}
